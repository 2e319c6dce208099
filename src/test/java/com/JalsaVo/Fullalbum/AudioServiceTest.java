/*
 * Robolectric tests drive AudioService with start intents and read back what it does in two ways:
 * through the service object's getters, and through a local broadcast receiver. The receiver,
 * registered in setUp, appends each state, now-playing text or error message to heard in arrival
 * order. setUp creates the AndroidHost whose service method yields the instance under test and
 * whose idle call lets queued start intents run. The helpers separate starting from running. queue
 * only starts the service, while send queues and then idles, so several queued intents run
 * together in the order given.
 */
package com.JalsaVo.Fullalbum;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** AudioService driven as the screens drive it: intents in, the binder's state and local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Action, broadcast and extra names are built as one of these prefixes plus a suffix, e.g.
	 * ACTION + "PLAY". They must match the service's own strings, or intents and broadcasts go
	 * unmatched.
	 */
	private static final String ACTION = "com.JalsaVo.Fullalbum.audio.action.";
	private static final String BROADCAST = "com.JalsaVo.Fullalbum.broadcast.";
	private static final String EXTRA = "com.JalsaVo.Fullalbum.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A state is recorded as its bare name, text with a "text:" prefix and an error with an
	 * "error:" prefix. Tests compare the tail or counts of this list.
	 */
	private final List<String> heard = new ArrayList<String>();
	private AndroidHost host;
	private AudioService service;

	@Before
	public void setUp() {
		host = new AndroidHost();
		service = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		// A filter must list every category a broadcast carries, so adding the default category
		// keeps broadcasts that carry it matching.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(EXTRA + "STATE");
				String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
				String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				// A broadcast is recorded once, by the first extra present in the order state,
				// text, error. Only null is skipped, so an empty now-playing text is recorded as
				// "text:".
				if (state != null) {
					heard.add(state);
				} else if (text != null) {
					heard.add("text:" + text);
				} else if (error != null) {
					heard.add("error:" + error);
				}
			}
		}, filter);
	}

	/** The shipped tracks of screen 67 (Morning, Noon, Evening), handed to the service as a screen does. */
	private Playlist useShippedList(Playlist.RepeatMode repeatMode) {
		// Builds from the four parallel resource arrays of the Audio452767 screen and hands the
		// list to the service directly, with no intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio452767/playlist_879258_781143_452767",
				"Album").fromResources(app, R.array.Audio452767_track_files, R.array.Audio452767_track_titles,
						R.array.Audio452767_track_descriptions, R.array.Audio452767_track_types);
		builder.repeatMode = repeatMode;
		builder.ownerClassName = AudioServiceTest.class.getName();
		Playlist playlist = builder.build();
		service.setPlaylist(playlist);
		return playlist;
	}

	private void send(String action, int trackIndex) {
		queue(action, trackIndex);
		host.idle();
	}

	/* Starts the service with the action; it runs with the next idle, after the intents queued before it. */
	private void queue(String action, int trackIndex) {
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		// A negative index means the intent carries no TRACK_INDEX extra at all, which is how
		// PAUSE, STOP and NEXT are sent here.
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
	}

	@Test
	public void aTrackThatCannotBePlayedEndsInAnError() {
		String url = "http://127.0.0.1:9/missing.mp3";
		// The shadow media player throws IOException for exactly this data source, so preparing
		// fails without any network traffic.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio452767/stream", "Radio");
		builder.addTracks(new String[] { url }, new String[] { "Radio" }, new String[] { "" }, new String[] { "file" });
		service.setPlaylist(builder.build());
		send("PLAY", 0);
		// Only the last three broadcasts are checked: Stopped, then an empty now-playing text,
		// then the error message.
		assertEquals(Arrays.asList("Stopped", "text:", "error:" + app.getString(R.string.error_unable_to_play_track)),
				heard.subList(heard.size() - 3, heard.size()));
		// Counting with a filter avoids depending on where the retries fall among the other
		// broadcasts.
		assertEquals(3, heard.stream().filter("Preparing"::equals).count()); // tried again twice first
		assertNull(service.getCurrentItem());
	}

	@Test
	public void aPauseWhileATrackIsPreparedHoldsOnlyThatTrack() {
		useShippedList(Playlist.RepeatMode.OFF);
		// PLAY, PAUSE and PLAY all run in the one idle of send, so the pause arrives while track 0
		// is still preparing.
		queue("PLAY", 0);
		queue("PAUSE", -1);
		send("PLAY", 0); // played again before it was prepared
		assertTrue(service.isPlaying());

		// In the second round, track 1's PLAY is followed by PAUSE, STOP and NEXT in one idle, and
		// the service must end up playing.
		queue("PLAY", 1);
		queue("PAUSE", -1);
		queue("STOP", -1);
		send("NEXT", -1);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aReloadedListReplacesThePlayingOneKeepingItsTrack() {
		Playlist playing = useShippedList(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		// The reloaded builder shares the playing list's id but sets no repeat mode, yet the
		// checks below expect ALL_TRACKS and index 2 on it after loading.
		Playlist reloaded = new Playlist.PlaylistBuilder(playing.id, "Album").fromResources(app,
				R.array.Audio452767_track_files, R.array.Audio452767_track_titles,
				R.array.Audio452767_track_descriptions, R.array.Audio452767_track_types).build();
		// onPlaylistLoaded is static. The idle lets anything it posts run before the checks.
		AudioService.onPlaylistLoaded(reloaded);
		host.idle();
		assertSame(reloaded, service.getPlaylist());
		assertEquals(2, reloaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
		assertTrue(service.isPlaying());
	}
}
