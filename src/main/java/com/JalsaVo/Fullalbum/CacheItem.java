package com.JalsaVo.Fullalbum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the offline cache, kept under its track's URL: the entry's state, whether its file
 * is downloaded, that file's name in the cache folder and the playback progress.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloadFlag;
	public String fileName = "";
	public int progress;

	/** The entry of a track the cache doesn't know. */
	static CacheItem empty() {
		return new CacheItem();
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("state", state.name()).put("downloadFlag", downloadFlag)
				.put("fileName", fileName).put("progress", progress);
	}

	static CacheItem fromJson(JSONObject json) throws JSONException {
		CacheItem item = new CacheItem();
		item.state = CacheState.valueOf(json.getString("state"));
		item.downloadFlag = json.getBoolean("downloadFlag");
		item.fileName = json.getString("fileName");
		item.progress = json.getInt("progress");
		return item;
	}
}
