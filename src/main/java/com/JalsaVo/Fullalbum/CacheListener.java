package com.JalsaVo.Fullalbum;

/** The offline cache (AudioCacheService) and what it reports to its users. */
public interface CacheListener {

	/** Told each state an entry of a cache map takes. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
