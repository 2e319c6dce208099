package com.JalsaVo.Fullalbum;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The offline cache's index: a CacheItem for each track URL (the key), with the file of a
 * downloaded track named relative to the cache folder. Saved as JSON in the app's files folder.
 * Its methods are synchronized: the loader, saver and updater services use maps on their threads.
 */
public class AudioCacheMap {

	/** Told the result of deleting a cached file. */
	public interface DeleteCallback {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	private CacheListener.StatusListener listener;
	private DeleteCallback deleteCallback;

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	synchronized void setListener(CacheListener.StatusListener listener) {
		this.listener = listener;
	}

	synchronized void setDeleteCallback(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/** Takes in the other map's entries; an entry of this map keeps its downloaded file against one without. */
	synchronized void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem mine = items.get(entry.getKey());
			if (mine == null || !mine.downloadFlag || entry.getValue().downloadFlag)
				items.put(entry.getKey(), entry.getValue());
		}
	}

	/** The key has an entry. */
	synchronized boolean isLoaded(String key) {
		return items.containsKey(key);
	}

	/** The key's file is downloaded. */
	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloadFlag;
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	synchronized void setState(String key, CacheItem.CacheState state) {
		entry(key).state = state;
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	synchronized void setDownloadFlag(String key, boolean downloaded) {
		entry(key).downloadFlag = downloaded;
	}

	synchronized void setProgress(String key, int progressPercent) {
		entry(key).progress = progressPercent;
	}

	/** Sets the key's file, a path in the cache folder (createPath). */
	synchronized void setPath(String key, String path) {
		entry(key).fileName = new File(path).getName();
	}

	/**
	 * The full path of the key's file, "" when it has none; a name that is no key is taken as a file
	 * name in the cache folder (the screens pass CacheItem.fileName).
	 */
	synchronized String getCachePath(String key) {
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		return name == null || name.isEmpty() ? "" : new File(getCacheDirectory(), name).getPath();
	}

	/** The app's cache folder on the external storage. */
	String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.JalsaVo.Fullalbum/cache").getPath();
	}

	/** The path in the cache folder for the key's file: a name made from the whole URL. */
	String createPath(String key) {
		return new File(getCacheDirectory(), UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString()).getPath();
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Writes the map to the file of that name in the app's files folder. */
	synchronized void save(Context context, String filename) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				json.put(entry.getKey(), entry.getValue().toJson());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** Reads a map from the file of that name in the app's files folder (FileNotFoundException when there is none). */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		try {
			String line = reader.readLine();
			JSONObject json = new JSONObject(line != null ? line : "");
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				map.items.put(key, CacheItem.fromJson(json.getJSONObject(key)));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			reader.close();
		}
		return map;
	}
}
