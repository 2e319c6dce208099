/*
 * Opens the Audio452762 screen with a saved list of two entries, a live stream at index 0 and a
 * recording at index 1, both pointing at a loopback HTTP server. setUp writes that list to the
 * file the screen loads and then launches the screen, so every test starts from those two rows.
 * contextItem picks a context-menu entry by group on a row, and info reads text out of the dialog
 * with id 2. The tests check the stream statistics taken from the server's status page, the
 * fallback to the row's own text when that page is absent, tags read for the recording, and the
 * write-settings permission flow ending in a refusal toast.
 */
package com.JalsaVo.Fullalbum;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The expandable screen with a saved list that holds a live stream and a recording at a URL (served on
 * the loopback address): their track info, the refusal of a live stream as a sound, and the
 * write-settings permission flow.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTracksTest {

	private AndroidHost host;
	private HttpServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		host = new AndroidHost();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The status page is one comma-separated line. The assertions below read 12 and 9 back as
		// listener figures and the last field, "Jalsa - Live", as the stream title.
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>12,1,40,100,9,128,Jalsa - Live</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		// The server's port is only known after start, so both entry URLs are built from it.
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// the list the screen saved a moment ago: it loads it instead of expanding its arrays
		Context app = RuntimeEnvironment.getApplication();
		new Playlist.PlaylistBuilder(app);
		// The four arrays are parallel, so index i of the URLs, titles, descriptions and types
		// describes one entry: 0 is the live stream "Radio", 1 is the recording "Song".
		Playlist saved = new Playlist.PlaylistBuilder("Audio452762/playlist_879258_781143_452762", null)
				.addTracks(new String[] { base + "/live", base + "/song.mp3" },
						new String[] { "Radio", "Song" }, new String[] { "On air", "A recording" },
						new String[] { "live", "file" }).build();
		// The list is saved before launch so that the screen finds it when it starts.
		new Playlist.PlaylistFileTask(saved).save(app, "Audio452762_playlist.json");
		activity = StartScreen.launch(host, "Audio452762", new Intent()).get();
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once; the test that removed its context still stops it
		// here.
		server.stop(0);
	}

	/**
	 * Builds the row's context menu directly, without a long press, and selects the first item of
	 * the given group. It then lets the resulting work run, and fails if the group is absent.
	 */
	private void contextItem(int position, int group) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		host.advance(20);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				host.idle();
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	private String info(int id) {
		// Dialog id 2 is the track info dialog, and it must be showing before any of its text is
		// read.
		Dialog dialog = shadowOf(activity).getDialogById(2);
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void showsALiveStreamsStatistics() {
		// Group 6 is the entry that opens the info dialog, here for the live stream row.
		contextItem(0, 6);
		// The title joins the row's own title, a blank line and the stream title taken from the
		// status page.
		assertEquals("Radio\n\nJalsa - Live", info(R.id.title_text));
		assertTrue(info(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(info(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void showsALiveStreamsOwnInfoWhenItsServerHasNoStatusPage() {
		// Without the status page the request finds nothing there, so the dialog falls back to the
		// row's own title and description.
		server.removeContext("/7.html");
		contextItem(0, 6);
		assertEquals("Radio", info(R.id.title_text));
		assertEquals("On air", info(R.id.description_text));
		assertNull(shadowOf(activity).getDialogById(3)); // the progress dialog is gone
	}

	@Test
	public void showsARecordingsTagsFromItsUrl() {
		String song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		// Robolectric looks up metadata by data source, so the URL string and the empty header map
		// must equal what the screen passes for the recording.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(song, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jalsa");
		contextItem(1, 6);
		assertEquals("Song", info(R.id.title_text));
		assertEquals("Jalsa", info(R.id.artist_text));
	}

	@Test
	public void refusesALiveStreamAsSoundAfterAskingToWriteSettings() {
		// With storage mounted, only the write-settings permission stands in the way.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An errored mode for write settings makes the screen ask for that permission first.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		// Group 2 is the entry that sets the live stream row as a sound.
		contextItem(0, 2);
		// button1 is the dialog's positive button, which accepts going to the settings screen.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		host.idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// Both permissions are granted before the result comes back, so the flow moves on to
		// deciding on the sound itself.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The result is handed back as OK from the settings screen, using the next started intent
		// still queued if there is one, otherwise a fresh settings intent.
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivity() != null
				? shadowOf(activity).getNextStartedActivity() : new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS),
				Activity.RESULT_OK, null);
		// A live stream is refused as the notification sound, and a toast says so.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}
}
