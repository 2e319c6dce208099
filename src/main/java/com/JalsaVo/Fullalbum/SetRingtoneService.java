package com.JalsaVo.Fullalbum;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
		// A missing type, like any type not listed below, sets the ringtone.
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
			// The default is changed only after the copy is stored. On any failure the earlier
			// sound stays.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, directory, flag));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = new Intent(ACTION_ERROR);
			result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, getString(typeName)));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/*
	 * Copies the track (a packaged one from its asset folder, another from its URL) into the public
	 * folder of its type, registered in the media store with its title and the type's flag.
	 * Returns its media store URI.
	 */
	private Uri store(AudioItem item, String folder, String directory, String flag) throws IOException {
		// The copy keeps the source's file name: "songs/a.mp3" gives "a.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the extension and is null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(flag, true);
		ContentResolver resolver = getContentResolver();
		// The source is opened before the row is inserted, so a source that cannot be opened
		// leaves no row behind.
		InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
		try {
			File file = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// scoped storage: the media store places the file in the folder and opens it for us
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				file = new File(dir, name);
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// a path is registered once: drop the row of an earlier copy
				resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
						new String[] { file.getAbsolutePath() });
			}
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("The media store did not take " + name);
			// Before Q the app writes to the path itself. From Q on it writes through the row's
			// URI.
			OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which ends the copy.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			} catch (IOException | RuntimeException e) {
				// the copy was not written: its row leaves the media store
				resolver.delete(uri, null, null);
				throw e;
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}
}
