/*
 * Loads, expands and saves playlists on the IntentService worker thread, keeping the active
 * playlist in a static field that callers and later service instances share. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll progress through getStatus without binding. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. Expanding needs a current playlist from an earlier
 * load or setCurrentPlaylist, and saving writes whatever is current. Cancel requests are caught in
 * onStartCommand on the main thread and set flags that the worker checks after loading or
 * building.
 */
package com.JalsaVo.Fullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452762_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives a single service instance; only a successful load or expansion
	 * replaces it here, though setCurrentPlaylist can set it directly.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the latest load or save task so a cancel request or onDestroy can mark it CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistFileTask playlistIo;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel request in onStartCommand; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;

	public static final String BROADCAST_ONLY_ACTION_PREFIX = "com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.";

	public static final String BROADCAST_ERROR_ACTION = BROADCAST_ONLY_ACTION_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED_ACTION = BROADCAST_ONLY_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ONLY_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED_ACTION = BROADCAST_ONLY_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = BROADCAST_ONLY_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_INTENT_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    private static final String ACTION_PREFIX = "com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.";

    /**
     * Private preferences file whose "STATUS" key mirrors the status field for getStatus.
     */
    private static final String PREFERENCES_NAME = "com.JalsaVo.Fullalbum.Audio452762.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.JalsaVo.Fullalbum.PlaylistManager.";

    // Input extras
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // File related extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Defaults to one day when absent; zero or a negative value turns off the age check in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Other extras
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public Audio452762_PlaylistManager() {
        super(Audio452762_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load or expansion still pending or running is cancelled, but while the status is
		// SAVING the save task is left to finish writing.
		if ((status != PlaylistStatus.SAVING) && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once; a null filename leaves EXTRA_FILENAME
				// out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and
					// returns non-null only for FRESH.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load finishes, so even a successful load
					// is reported as CANCELLED_LOADING and currentPlaylist keeps its old value.
					if (cancelled ||
							(playlistIo != null && playlistIo.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
							broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The not-loaded broadcast carries the status loadPlaylist left, such as
						// STALE or NOT_FOUND, so receivers can tell why.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Local snapshot of the static field, so the rest of this branch sees one
    			// playlist.
    			Playlist currentPlaylist = Audio452762_PlaylistManager.currentPlaylist;
    			if (currentPlaylist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			String playlistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;

                // All four array ids must be supplied, since a missing extra yields 0 and is
                // passed straight to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when requested and the filename is not empty; a null
                // filename passes this test and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
    					// The new builder keeps the current id and title, and is stored in
    					// expander so a cancel request can stop it while tracks are being added.
    					expander = new Playlist.PlaylistBuilder(currentPlaylist.id,  currentPlaylist.title);
    					if (expander != null) {
        					String[] files = resources.getStringArray(filesResId);
        					String[] titles = resources.getStringArray(titlesResId);
        					String[] descriptions = resources.getStringArray(descriptionsResId);
        					String[] trackTypes = resources.getStringArray(trackTypesResId);
        					Playlist.PlaylistBuilder builder = expander;
        					builder.description = currentPlaylist.description;
        					builder.ownerClassName = currentPlaylist.ownerClassName;
        					builder.category = currentPlaylist.category;
        					builder.author = currentPlaylist.author;
        					builder.language = currentPlaylist.language;
        					// Tracks come from four parallel string arrays; the copied
        					// description, owner, category, author and language carry over to the
        					// rebuilt playlist.
        					expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
        				}
					}
				}

				// Checked after building, since a cancel can arrive from the main thread while
				// addTracks runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the broadcast is
					// sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
						broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY_DEFAULT);
						Audio452762_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            } else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Saves whatever is current; with no current playlist savePlaylist reports
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread, so a cancel reaches a load or build already under way on
			// the worker; the intent is still queued by super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;

		playlistIo = new Playlist.PlaylistFileTask();
		if (playlistIo != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					long playlistAgeMilliSeconds = now - playlistIo.timestamp;
					// With one day allowed (86400000 ms) and a timestamp two days old, the age is
					// 172800000 ms, above the limit, so STALE; a timestamp in the future gives a
					// negative age and is also STALE; a max age of 0 accepts any age.
					if (maxAgeMilliSeconds > 0 && (playlistAgeMilliSeconds < 0 || playlistAgeMilliSeconds > maxAgeMilliSeconds)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistIo with a save task; onDestroy does not cancel it while the status
			// is SAVING.
			playlistIo = new Playlist.PlaylistFileTask(playlist);
			if (playlistIo != null) {
				try {
					playlistIo.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
					broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Writes with commit, which is synchronous, so another component calling getStatus right after
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()).commit();
			}
		}
	}

	/**
	 * Reports whatever status is current, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
		broadcastIntent.addCategory(BROADCAST_INTENT_CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise turns the stored enum name back
	 * into a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that a later expand or save will use without loading one.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio452762_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so any saved playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
