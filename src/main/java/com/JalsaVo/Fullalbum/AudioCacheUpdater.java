package com.JalsaVo.Fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records a download finished for a cache file that is not the
 * current one: KEY's file PATH is marked downloaded in the map of AUDIO_CACHE_FILENAME (the one
 * registered, else the one in the file), which is written to that file. Broadcasts SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.JalsaVo.Fullalbum.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
				map = AudioCacheMap.load(this, filename);
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setDownloadFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.JalsaVo.Fullalbum.AudioCacheUpdater.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
