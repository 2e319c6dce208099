/*
 * Tests start the three screen-specific playlist managers with LOAD, EXPAND and SAVE intents and
 * record every broadcast they send through one local receiver. Action names embed the screen name,
 * so setUp's filter crosses three screens with five broadcast suffixes. The receiver keeps only
 * the last dotted segment of the action plus any STATUS extra, giving entries such as
 * "PLAYLIST_NOT_LOADED STALE". Files written straight into the app's files directory give the
 * managers missing, stale or unparsable input. Expansion results are checked through the
 * AudioService's playlist.
 */
package com.JalsaVo.Fullalbum;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The three playlist managers, started by intent as the screens start them, their broadcasts read back. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Unlike the action names, the extra names share one prefix across all three managers.
	 */
	private static final String EXTRA = "com.JalsaVo.Fullalbum.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();
	private AndroidHost host;

	@Before
	public void setUp() {
		host = new AndroidHost();
		IntentFilter filter = new IntentFilter();
		for (String screen : new String[] { "Audio452762", "Audio452767", "Audio452772" }) {
			for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR" }) {
				// Fifteen actions in all: three screens times five suffixes.
				filter.addAction("com.JalsaVo.Fullalbum." + screen + ".PlaylistManager.broadcast." + name);
			}
		}
		// A filter must name every category an intent carries, so the default category is added
		// for broadcasts that include it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// The greedy pattern removes everything up to the last dot, so
				// ".broadcast.PLAYLIST_LOADED" is stored as "PLAYLIST_LOADED", followed by a space
				// and the STATUS extra when one is present.
				received.add(intent.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@Test
	public void staleOrMissingFileIsNotLoaded() throws IOException {
		// This first load runs before any file exists, which yields NOT_FOUND.
		app.startService(loadIntent("Audio452767", Audio452767_PlaylistManager.class));
		host.idle();
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio452767_playlist.json"));
		// A timestamp two days old exceeds the one-day MAX_AGE_MILLISECS of loadIntent, so the
		// second load reports STALE even though the tracks array is well formed.
		out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS) + ",\"tracks\":[]}").getBytes());
		out.close();
		app.startService(loadIntent("Audio452767", Audio452767_PlaylistManager.class));
		host.idle();
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED STALE]", received.toString());

		// a file that holds no list
		received.clear();
		// HTML is written for two screens, so both managers fail to parse in the same idle and
		// each reports ERROR_LOADING.
		for (String screen : new String[] { "Audio452767", "Audio452762" }) {
			out = new FileOutputStream(new File(app.getFilesDir(), screen + "_playlist.json"));
			out.write("<html></html>".getBytes());
			out.close();
		}
		app.startService(loadIntent("Audio452767", Audio452767_PlaylistManager.class));
		app.startService(loadIntent("Audio452762", Audio452762_PlaylistManager.class));
		host.idle();
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING]", received.toString());
		// After the failure, the Audio452762 manager must report that no load or expansion is
		// still in progress.
		assertFalse(Audio452762_PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void anExpandedListReachesTheServiceThatPlaysIt() {
		// The service exists before any expansion, so the assertion can read its playlist
		// afterwards.
		AudioService service = host.service(AudioService.class);
		String id = "Audio452762/playlist_879258_781143_452762";
		// a screen's refresh hands its manager the empty list to expand
		Audio452762_PlaylistManager.setCurrentPlaylist(source(id));
		Audio452767_PlaylistManager.setCurrentPlaylist(source(id));
		Audio452772_PlaylistManager.setCurrentPlaylist(source(id));
		for (Class<?> manager : new Class<?>[] { Audio452762_PlaylistManager.class, Audio452767_PlaylistManager.class,
				Audio452772_PlaylistManager.class }) {
			// Before each expansion, the service holds a one-track list with the same id. The
			// expected text starts with that track and adds two more, so the service's list must
			// end with three tracks in this order.
			Playlist playing = new Playlist.PlaylistBuilder(id, null).addTracks(new String[] { "track1.mp3" },
					new String[] { "Opening" }, new String[] { "" }, new String[] { "file" }).build();
			service.setPlaylist(playing);
			// The first 11 characters of the simple name are the screen prefix, e.g. "Audio452762"
			// from "Audio452762_PlaylistManager". This prefix picks the action and file name.
			app.startService(expandIntent(manager.getSimpleName().substring(0, 11), manager));
			host.idle();
			assertEquals(tracks(playing) + ", Side B One track2.mp3, Side B Two track3.mp3", tracks(service.getPlaylist()));
		}
	}

	@Test
	public void savingALoadedListKeepsTheTimeItWasMade() throws IOException {
		// The same two-day-old file as in the stale test, this time for the Audio452762 screen.
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Audio452762_playlist.json"));
		out.write(("{\"timestamp\":" + (System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS) + ",\"tracks\":[]}").getBytes());
		out.close();
		// the screen loads its list without an age limit (after a rotation), then saves it
		app.startService(loadIntent("Audio452762", Audio452762_PlaylistManager.class)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		// The three intents run in one idle, in order: the age-0 load accepts the old file, SAVE
		// writes it back, and the one-day load still finds it STALE. This shows that saving kept
		// the old timestamp.
		app.startService(new Intent("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.action.SAVE", null, app,
				Audio452762_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Audio452762_playlist.json"));
		app.startService(loadIntent("Audio452762", Audio452762_PlaylistManager.class));
		host.idle();
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED STALE]", received.toString());
	}

	@Test
	public void unreadablePlaylistEntryEndsInError() {
		// the 62 list's playlist.m3u is not in the 72 asset folder
		Audio452772_PlaylistManager.setCurrentPlaylist(source("Audio452772/playlist_879258_781143_452772"));
		// The expand intent names the Audio452762 arrays while targeting the Audio452772 manager.
		// The manager broadcasts ERROR with status ERROR_EXPANDING, and getStatus then reports the
		// same status.
		app.startService(expandIntent("Audio452772", Audio452772_PlaylistManager.class));
		host.idle();
		assertEquals("[ERROR ERROR_EXPANDING]", received.toString());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio452772_PlaylistManager.getStatus(app));
	}

	/** The empty list a screen hands its manager before expanding. */
	private Playlist source(String id) {
		// Only playlistId is set and no tracks are added, so the list holds nothing to play yet.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = id;
		return builder.build();
	}

	private Intent expandIntent(String screen, Class<?> manager) {
		// Every EXPAND intent carries the Audio452762 resource arrays whatever manager it targets;
		// only the action and file name follow the screen.
		Intent i = new Intent("com.JalsaVo.Fullalbum." + screen + ".PlaylistManager.action.EXPAND", null, app, manager);
		i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio452762_track_files);
		i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio452762_track_titles);
		i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio452762_track_descriptions);
		i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio452762_track_types);
		i.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return i;
	}

	private Intent loadIntent(String screen, Class<?> manager) {
		Intent i = new Intent("com.JalsaVo.Fullalbum." + screen + ".PlaylistManager.action.LOAD", null, app, manager);
		i.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		// A file with a timestamp older than one day is reported STALE, as the tests above expect.
		i.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		return i;
	}

	/**
	 * Renders each item as "title uri", joined by a comma and a space, e.g. "Local local.mp3".
	 * PlaylistTest reuses it.
	 */
	static String tracks(Playlist playlist) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < playlist.size(); i++) {
			text.append(i > 0 ? ", " : "").append(playlist.getItem(i).title).append(' ').append(playlist.getItem(i).uri);
		}
		return text.toString();
	}
}
