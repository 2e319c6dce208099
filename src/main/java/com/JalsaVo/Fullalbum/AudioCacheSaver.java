package com.JalsaVo.Fullalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files folder, and broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	static final String EXTRA_FILENAME = "com.JalsaVo.Fullalbum.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		try {
			if (map != null) {
				map.save(this, filename);
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("com.JalsaVo.Fullalbum.AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
	}

	/** A service started with startForegroundService shows the cache's notification (AudioCacheService's channel) while it works. */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
	}
}
