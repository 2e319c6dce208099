package com.JalsaVo.Fullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the file FILENAME in the app's files folder and registers it under that name
 * (AudioCacheService.registerCache); broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		String result = "LOADED";
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
