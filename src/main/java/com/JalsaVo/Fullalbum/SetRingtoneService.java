package com.JalsaVo.Fullalbum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it into the external storage's
 * public folder for that type, registers the copy in the media store and makes it the default
 * sound of that type. Broadcasts RINGTONE_SET when done, ERROR (with a message) when not.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.JalsaVo.Fullalbum.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ACTION_ERROR = PREFIX + "ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.JalsaVo.Fullalbum.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String directory, flag;
		int typeName;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.Media.IS_NOTIFICATION;
			typeName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.Media.IS_ALARM;
			typeName = R.string.alarm_sound;
			break;
		default:
			directory = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.Media.IS_RINGTONE;
			typeName = R.string.ringtone;
		}

		Intent result = new Intent(ACTION_RINGTONE_SET);
		try {
			File file = copyTrack(item, folder, Environment.getExternalStoragePublicDirectory(directory));
			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(flag, true);

			// replace the row of an earlier copy of this file
			ContentResolver resolver = getContentResolver();
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			Uri uri = resolver.insert(table, values);
			if (uri == null)
				throw new IOException("The media store did not take " + path);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, getString(typeName)));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/* Copies a packaged track from its asset folder, or another from its URL, into the directory. */
	private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
		directory.mkdirs();
		File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
				: new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		}
		return file;
	}
}
