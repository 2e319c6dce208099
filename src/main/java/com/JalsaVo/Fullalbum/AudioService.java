package com.JalsaVo.Fullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. The screens bind it (action START) to read its state and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports every change with a local
 * broadcast, and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The states the screens switch on (sent by name in STATE_CHANGED). */
	public enum PlaybackState {
		Playing, Paused, Stopped, Preparing
	}

	private static final String ACTION_PREFIX = "com.JalsaVo.Fullalbum.audio.action.";
	private static final String BROADCAST_PREFIX = "com.JalsaVo.Fullalbum.broadcast.";
	private static final String EXTRA_PREFIX = "com.JalsaVo.Fullalbum.extra.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;
	/** How often a track that fails is loaded again before the error is reported. */
	private static final int MAX_RETRIES = 2;

	/** The running service, which the playlist managers reach through the static calls. */
	private static volatile AudioService instance;

	/** Failed attempts to get the current track going; the screens reset it with each request. */
	int retryCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/** A prepared track waits paused instead of starting. */
	private boolean startPaused;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static calls reach the service only through this field. onDestroy clears it again.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		release();
		// Clears the field only while it still names this service, so destroying an older instance
		// leaves a newer one reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// The constant is on the left of equals, so a null intent or action matches no branch and
		// does nothing.
		if (getPlayAction().equals(action)) {
			// -1 when the request names no track: play() then takes the list's current one.
			play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// Loads only when the list actually moved. When it cannot step, the loaded track stays
			// as it is.
			if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
				load(playlist.getCurrentItem());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				load(playlist.getCurrentItem());
			}
		}
		// If the process is killed, Android does not recreate the service or redeliver a command.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	/** Plays the track at index (the list's current one when -1); the track already loaded resumes. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// A list with no current track yet (index -1) starts at its first one, since
			// Math.max(-1, 0) is 0.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// The index is set before loading, so onCompletion and NEXT/PREVIOUS step from the track
		// being played.
		playlist.setCurrentIndex(index);
		// A play request cancels a pause that was asked for while the track was preparing.
		startPaused = false;
		// A stopped service has no player, so even the same track is loaded again. The same track
		// while playing or preparing is left alone.
		if (state == PlaybackState.Stopped || !item.isSameTrack(currentItem)) {
			load(item);
		} else if (state == PlaybackState.Paused) {
			start();
		}
	}

	/** Loads a track into a new player; it starts once prepared. */
	private void load(AudioItem item) {
		// Only one player exists at a time: the old one is released before its replacement is
		// made.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The state is Preparing before the source is opened, so a pause from now on sets
		// startPaused instead of touching the player.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcastNowPlayingText();
		try {
			if (item.isAsset()) {
				// Packaged tracks are read from the list's asset folder. openFd fails with an
				// IOException for a compressed asset, which then goes through the retry path.
				AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The caller closes this descriptor. It may be closed as soon as setDataSource
					// has returned.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// The result comes later through onPrepared, or through onError.
			player.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be opened counts as a player error and is retried like one. The
			// recursion through load is bounded by MAX_RETRIES.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	private void start() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			startPaused = true;
		}
	}

	private void stop() {
		release();
		currentItem = null;
		startPaused = false;
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A track that prepares resets the count, so every track gets its own retries.
		retryCount = 0;
		if (startPaused) {
			startPaused = false;
			// A pause requested during preparation: the track stays prepared but does not start.
			setState(PlaybackState.Paused);
		} else {
			start();
		}
	}

	/** At a track's end the list steps on as its repeat and shuffle modes say; past the last track it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
			load(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	/** Loads a failing track again up to MAX_RETRIES times, then stops and reports the error. */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// With MAX_RETRIES at 2, a track is tried three times in all before the service stops.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			load(currentItem);
		} else {
			stop();
			Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
			error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play_track));
			broadcast(error);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/** Sets the state, tells the screens, and shows the notification while a track is loaded. */
	private void setState(PlaybackState newState) {
		state = newState;
		Intent changed = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		changed.putExtra(EXTRA_PREFIX + "STATE", state.name());
		changed.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
		broadcast(changed);
		if (state == PlaybackState.Stopped) {
			// Only Stopped drops the notification. Every other state, Preparing included, keeps
			// the service in the foreground.
			stopForeground(true);
		} else {
			// Calling this on each change replaces the notification with the current title.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	/** The notification of the loaded track; it opens the screen that plays the list. */
	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(playlist.title)
				.setContentText(getNowPlayingText())
				.setOngoing(true)
				.setShowWhen(false);
		try {
			if (playlist.ownerClassName != null) {
				// The screen is loaded by class name. A name with no class leaves the notification
				// without a tap action.
				Intent open = new Intent(this, Class.forName(playlist.ownerClassName));
				builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
			}
		} catch (ClassNotFoundException e) {
			// no screen to open
		}
		return builder.build();
	}

	private void broadcastNowPlayingText() {
		Intent changed = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		changed.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(changed);
	}

	private void broadcast(Intent intent) {
		// The screens' filters require CATEGORY_DEFAULT, and a broadcast without it would match
		// none of them.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** The loaded track, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The loaded track comes from a URL rather than the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** A track is prepared (playing or paused): its position and duration are known. */
	public boolean isTrackLoaded() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The loaded track's title (its uri when it has none), empty when stopped. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		// An empty title falls back to the uri, just as a null one does.
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** The position in the loaded track (ms), -1 when none is loaded. */
	public int getCurrentPosition() {
		// The player is queried only once prepared. While preparing or stopped the answer is -1.
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/** The loaded track's duration (ms), -1 when unknown. */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			Intent changed = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			changed.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
			broadcast(changed);
		}
	}

	public void setStartPaused(boolean startPaused) {
		this.startPaused = startPaused;
	}

	/** A manager loaded a list: the service takes it when it plays that list. */
	public static void onPlaylistLoaded(Playlist playlist) {
		takeUp(playlist);
	}

	/** A manager expanded a list: the service takes it when it plays that list. */
	public static void onPlaylistExpanded(Playlist playlist) {
		takeUp(playlist);
	}

	/**
	 * On the main thread, hands the managers' list to the running service (they call from their worker).
	 * A list that holds no tracks is left.
	 */
	private static void takeUp(final Playlist playlist) {
		final AudioService service = instance;
		// An empty list is ignored, so the list being played is never replaced by one with no
		// tracks.
		if (service == null || playlist == null || playlist.size() == 0) {
			return;
		}
		// Managers call from their worker thread. The service's fields are changed only on the
		// main thread.
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.takeUpPlaylist(playlist);
			}
		});
	}

	/** Replaces the list it plays, keeping the loaded track and the modes. */
	private void takeUpPlaylist(Playlist newPlaylist) {
		// Only a new object for the same list is taken. The list's modes carry over from the old
		// object.
		if (newPlaylist.matches(playlist) && newPlaylist != playlist) {
			newPlaylist.playlistMode = playlist.playlistMode;
			newPlaylist.repeatMode = playlist.repeatMode;
			// The loaded track is looked up again in the new list. With none loaded, the old index
			// carries over.
			newPlaylist.setCurrentIndex(currentItem != null ? newPlaylist.indexOf(currentItem) : playlist.getCurrentIndex());
			playlist = newPlaylist;
		}
	}
}
