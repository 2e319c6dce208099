package com.JalsaVo.Fullalbum;

import android.app.Application;
import android.app.PendingIntent;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService driven as the screens drive it: intents in, the binder's state and local broadcasts out. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String ACTION = "com.JalsaVo.Fullalbum.audio.action.";
	private static final String BROADCAST = "com.JalsaVo.Fullalbum.broadcast.";
	private static final String EXTRA = "com.JalsaVo.Fullalbum.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<String>();
	private AndroidHost host;
	private AudioService service;

	@Before
	public void setUp() {
		host = new AndroidHost();
		service = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR" }) {
			filter.addAction(BROADCAST + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction().substring(BROADCAST.length());
				String state = intent.getStringExtra(EXTRA + "STATE");
				String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
				String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
				if (state != null) {
					heard.add(state);
				} else if (text != null) {
					heard.add("text:" + text);
				} else if (error != null) {
					heard.add("error:" + error);
				} else if (action.equals("POSITION_CHANGED")) {
					heard.add("position:" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
				}
			}
		}, filter);
	}

	/** The shipped tracks of screen 67 (Morning, Noon, Evening), handed to the service as a screen does. */
	private Playlist useShippedList(Playlist.RepeatMode repeatMode) {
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
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		}
		app.startService(intent);
		host.idle();
	}

	private void assertHeard(String... expected) {
		assertEquals(Arrays.asList(expected), heard);
		heard.clear();
	}

	@Test
	public void playsPausesResumesSeeksAndStopsATrack() {
		useShippedList(Playlist.RepeatMode.OFF);
		service.retryCount = 0;
		service.setStartPaused(false);
		send("PLAY", 1);
		assertHeard("Preparing", "text:Noon", "Playing");
		assertEquals("Noon", service.getNowPlayingText());
		assertEquals(AndroidHost.TRACK_DURATION, service.getDuration());
		assertEquals("Noon", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
		assertFalse(service.isStreaming());

		host.advance(3000);
		send("PAUSE", -1);
		host.advance(2000);
		assertTrue(service.isPaused());
		assertEquals(3000, service.getCurrentPosition());
		send("PLAY", 1); // the play button resumes the paused track
		service.seekTo(8000);
		host.idle();
		assertHeard("Paused", "Playing", "position:8000");
		assertEquals(8000, service.getCurrentPosition());

		send("STOP", -1);
		assertHeard("Stopped", "text:");
		assertTrue(service.isStopped());
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousStepThroughTheList() {
		Playlist playlist = useShippedList(Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		send("NEXT", -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Noon", service.getNowPlayingText());
		send("PREVIOUS", -1);
		heard.clear();
		send("PREVIOUS", -1); // nothing before the first track without repeat
		assertHeard();
		assertEquals("Morning", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist playlist = useShippedList(Playlist.RepeatMode.OFF);
		send("PLAY", 1);
		host.advance(AndroidHost.TRACK_DURATION);
		assertEquals("Evening", service.getNowPlayingText());
		heard.clear();
		host.advance(AndroidHost.TRACK_DURATION); // the last track ends: stop
		assertHeard("Stopped", "text:");

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		send("PLAY", 2);
		host.advance(AndroidHost.TRACK_DURATION);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		heard.clear();
		host.advance(AndroidHost.TRACK_DURATION);
		assertHeard("Preparing", "text:Morning", "Playing");
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBePlayedEndsInAnError() {
		String url = "http://127.0.0.1:9/missing.mp3";
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio452767/stream", "Radio");
		builder.addTracks(new String[] { url }, new String[] { "Radio" }, new String[] { "" }, new String[] { "file" });
		service.setPlaylist(builder.build());
		send("PLAY", 0);
		assertEquals(Arrays.asList("Stopped", "text:", "error:" + app.getString(R.string.error_unable_to_play_track)),
				heard.subList(heard.size() - 3, heard.size()));
		assertEquals(3, heard.stream().filter("Preparing"::equals).count()); // tried again twice first
		assertNull(service.getCurrentItem());
	}

	@Test
	public void anOfflinePlayOfAListItDoesNotHoldWaitsForItsManagerToLoadIt() throws IOException {
		Playlist saved = useShippedList(Playlist.RepeatMode.OFF);
		service.setPlaylist(null);
		new Playlist.PlaylistFileTask(saved).save(app, "Audio452767_playlist.json");
		Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 2);
		play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
				Audio452767_PlaylistManager.createLoadIntent(app, "Audio452767_playlist.json"), 0));
		app.startService(play);
		host.idle();
		assertTrue(saved.matches(service.getPlaylist()));
		assertEquals("Evening", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aReloadedListReplacesThePlayingOneKeepingItsTrack() {
		Playlist playing = useShippedList(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		Playlist reloaded = new Playlist.PlaylistBuilder(playing.id, "Album").fromResources(app,
				R.array.Audio452767_track_files, R.array.Audio452767_track_titles,
				R.array.Audio452767_track_descriptions, R.array.Audio452767_track_types).build();
		AudioService.onPlaylistLoaded(reloaded);
		host.idle();
		assertSame(reloaded, service.getPlaylist());
		assertEquals(2, reloaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
		assertTrue(service.isPlaying());
	}
}
