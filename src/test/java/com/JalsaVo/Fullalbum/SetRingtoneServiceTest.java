/*
 * Starts SetRingtoneService under Robolectric with the same extras the screens put in their
 * intent, then reads back the local broadcasts it sends. setUp registers a receiver that turns
 * each broadcast into a short string in received, so each test can compare the whole ordered list
 * at once. One test serves a five-byte file from a loopback HTTP server and checks that it lands
 * in the public alarms folder. The other names an asset that does not exist and checks that the
 * error is reported and nothing was changed.
 */
package com.JalsaVo.Fullalbum;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** SetRingtoneService, started with the intent the screens send, its broadcasts read back. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String FOLDER = "Audio452762/playlist_879258_781143_452762";
	/**
	 * These are the three sound types whose defaults must all stay unset after a failure, not only
	 * the type that was requested.
	 */
	private static final int[] TYPES = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
			RingtoneManager.TYPE_ALARM };

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a fresh test instance for each test, so every test starts with an empty list.
	 */
	private final List<String> received = new ArrayList<String>();
	private AndroidHost host;

	@Before
	public void setUp() {
		host = new AndroidHost();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		// An intent matches a filter only if each of its categories is in the filter, so this
		// category must be listed or broadcasts that carry it would never arrive.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
				// The greedy pattern strips everything up to the last dot. An action ending in
				// ".ERROR" with the message "Unable to set the notification sound." becomes "ERROR
				// Unable to set the notification sound.".
				received.add(intent.getAction().replaceAll(".*\\.", "") + (message != null ? " " + message : ""));
			}
		}, filter);
	}

	@Test
	public void trackWithUrlIsFetched() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/music/tune.mp3", exchange -> {
			// The declared length 5 matches the five bytes of "tune!".
			exchange.sendResponseHeaders(200, 5);
			exchange.getResponseBody().write("tune!".getBytes());
			exchange.close();
		});
		server.start();
		try {
			setAs(new AudioItem("Tune", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/music/tune.mp3",
					TrackType.FILE), RingtoneManager.TYPE_ALARM);
		} finally {
			// Stopping the server in finally frees the port even if setAs throws. The assertions
			// only read what the service already wrote while setAs idled.
			server.stop(0);
		}
		assertEquals("[RINGTONE_SET]", received.toString());
		// listFiles gives null if the folder was never made, which fails the test here. Only the
		// count and the content are checked, not the file's name.
		File[] files = publicFolder(Environment.DIRECTORY_ALARMS).listFiles();
		assertEquals(1, files.length);
		assertEquals("tune!", new String(Files.readAllBytes(files[0].toPath())));
	}

	@Test
	public void missingAssetEndsInErrorAndChangesNoDefault() {
		// "missing.mp3" is a bare name with no scheme, and no asset of that name exists, so
		// fetching the sound fails.
		setAs(new AudioItem("Gone", "", "missing.mp3", TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
		// The message names the requested type, here the notification sound.
		assertEquals("[ERROR Unable to set the notification sound.]", received.toString());
		for (int type : TYPES)
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		// No rows in the external audio table means the service inserted no media entry. The try
		// block closes the cursor.
		try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
		// Even the notifications folder must not have been created.
		assertFalse(publicFolder(Environment.DIRECTORY_NOTIFICATIONS).exists());
	}

	/*
	 * A public folder of the external storage, as the media store places it (Robolectric's
	 * getExternalStoragePublicDirectory answers another folder; on a device they are one).
	 */
	private static File publicFolder(String type) {
		return new File(Environment.getExternalStorageDirectory(), type);
	}

	/* Starts the service as the screens do, and lets it run. */
	private void setAs(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The extra keys are written out as literal strings, as in the screens' intents, so a
		// change to the service's key names shows up as a failure here.
		intent.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_FOLDER", FOLDER);
		intent.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_TYPE", type);
		app.startService(intent);
		// Only after idle returns has the service's work run and its broadcasts reached received.
		host.idle();
	}
}
