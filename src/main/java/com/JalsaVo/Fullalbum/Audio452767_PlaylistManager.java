/*
 * Background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread and reports each outcome through LocalBroadcastManager. Every step sets a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can read progress from any ContextWrapper. A successful load
 * or expand stores its result in the static currentPlaylist, which EXPAND and SAVE then read, so a
 * LOAD or a setCurrentPlaylist call must come first. Cancel intents are handled outside the queue
 * in onStartCommand and flag the running loader or expander.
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

public class Audio452767_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ constant starts with this prefix, which getActionPrefix hands out so receivers
     * can match this service's broadcasts by prefix.
     */
    private static final String ACTION_BASE = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.";
    private static final String ACTION_LOAD = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix without the Audio452767 part, unlike the actions.
     */
    private static final String EXTRA_STATUS = "com.JalsaVo.Fullalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.JalsaVo.Fullalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.JalsaVo.Fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.JalsaVo.Fullalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.JalsaVo.Fullalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.JalsaVo.Fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.JalsaVo.Fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.JalsaVo.Fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always passes 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Name of the private preferences file that keeps the last status under the PREF_STATUS key.
     */
    private static final String STATUS_PREFS = "com.JalsaVo.Fullalbum.Audio452767.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives the service instance; it is replaced after a successful load or
     * expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these tasks on the main thread while
     * onHandleIntent runs them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFileTask loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status; broadcastError reports it and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared afterwards in this class, so it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled ;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    
    /**
     * A max age of 0 means loadPlaylist never checks the file's age, so a saved playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio452767_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last status persisted by the service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
        	// Without the key, UNKNOWN is returned; a stored string that is not a PlaylistStatus
        	// name makes valueOf throw IllegalArgumentException.
        	if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                		prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio452767_PlaylistManager() {
        super("Audio452767_PlaylistManager");
    }

    /**
     * Returns the loaded playlist or null. On null, the status is STALE, NOT_FOUND or
     * ERROR_LOADING, or stays as the caller set it when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistFileTask();
    	if (loader != null) {
	        try {
	            // The time is taken before loading, so the time spent reading the file does not
	            // count toward its age.
	            final long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (!loader.isCancelled()	&& !loader.hasFailed() ) {
		            // Example: with a one-day max age (86,400,000 ms) and a timestamp two days
		            // old, age is 172,800,000 and the file is STALE; a timestamp in the future
		            // gives a negative age and is rejected too.
		            long age = now - loader.timestamp;
		            // a positive max age rejects files older than it
		            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
						return null;
		            }
	                result = loader.getPlaylist(this);
	            	setStatus(PlaylistStatus.FRESH);
	                // AudioService is told before onHandleIntent sends the LOADED broadcast.
	                AudioService.onPlaylistLoaded(result);
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it must be caught first
	        	// to get its own NOT_FOUND status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return result;
    }



    @Override
    public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any intent reaches onHandleIntent, so broadcaster is
		// ready for every broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While SAVING, the loader holds the save task and is left alone; otherwise a pending or
    	// running load is marked CANCELLED directly through its state field.
    	if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending()|| loader.isRunning()) {
				loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
			}
    	}
    	if (expander != null) {
			if (expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
    	}
		super.onDestroy();
    }

    /**
     * Cancel requests are handled here so they reach a task already running in onHandleIntent.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag also covers the moment before loader or expander is created, which the
				// null checks below would miss.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without a start id asks the service to stop even with requests still
				// queued; onDestroy then cancels whatever is running. The cancel intent still goes
				// to super and into the queue, where onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}



    @Override
    protected void onHandleIntent(Intent intent) {     
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename check, so isLoadingOrExpanding is true for
            	// the whole request, including the error paths.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	// A null or empty filename skips loading and falls through to ERROR_LOADING below.
            	if (null != filename && !"".equals(filename)) {
                	Playlist result = loadPlaylist(filename, maxAgeMillis);
                	// The load result is acted on only if no cancel flag was raised; otherwise the
                	// status becomes CANCELLED_LOADING and the error broadcast carries the
                	// filename.
                	if (!cancelled && (loader == null || !loader.isCancelled())
                			&& (expander == null || !expander.isCancelled())) {
                	    if (result != null) {
                			if (result != null) {
		                    	Intent broadcastIntent = new Intent();
		                    	broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    	// currentPlaylist is replaced before the broadcast goes out, so
		                    	// receivers that call getCurrentPlaylist see the new playlist.
		                    	setCurrentPlaylist(result);
		                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		            			broadcaster.sendBroadcast(broadcastIntent);
		        			}
                    	} else {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The status left by loadPlaylist, such as STALE or NOT_FOUND, tells
                        	// receivers why nothing was loaded.
                        	broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                			broadcaster.sendBroadcast(broadcastIntent);
        					return;
                	    }
      	    	        return;
                	}
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
            	}
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            } else if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is stored first, so isExpanding and isSavingOrExpanding hold even on
            	// the error paths.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist sourcePlayList = getCurrentPlaylist();
            	Playlist resultPlayList = null;
            	if (null != sourcePlayList) {
                	final String playlistId = sourcePlayList.id;
                    // Each resource id defaults to 0, which is never a valid id, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving after expanding needs both the flag and a filename that is not empty;
            		// a null filename passes this test and savePlaylist then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = 
            				!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		// This checks for a cancel only before building; a cancel that arrives during
            		// the build is seen through expander.isCancelled below.
            		if (cancelled) {
        	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	        	broadcastError(null, sourcePlayList.id);
        	        	return;
            		} else if (sourcePlayList != null ) {
            			Resources res = getResources();
                		if (res != null) {
                			// The builder gets the source id and title, and the lines below copy
                			// the rest of the source's metadata so only the track list changes.
                			expander = new Playlist.PlaylistBuilder(sourcePlayList.id, sourcePlayList.title);
                			if (expander != null) {
		                    	final String[] files = res.getStringArray(filesResId);
		                    	final String[] titles = res.getStringArray(titlesResId);
		                    	final String[] descriptions = res.getStringArray(descriptionsResId);
		                    	final String[] trackTypes = res.getStringArray(trackTypesResId);
			                	expander.author = sourcePlayList.author;
			                	expander.artworkUri = sourcePlayList.artworkUri;
			                	expander.description = sourcePlayList.description;
			                	expander.ownerClassName = sourcePlayList.ownerClassName;
			                	expander.baseUri = sourcePlayList.baseUri;
			                    // The four string arrays go to addTracks in this order: files,
			                    // titles, descriptions, track types.
			                    resultPlayList = expander.addTracks(
			                    		 files, titles, descriptions, trackTypes).build();
                			}
                		}
                	}
            		if (expander != null && expander.isCancelled()) {
	        	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	        broadcastError(null, playlistId);
        	        	return;
            		}
            		// On success, AudioService is told first, then currentPlaylist is replaced and
            		// the EXPANDED broadcast is sent, and only then the optional save runs.
            		if (resultPlayList != null) {
            	        setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(resultPlayList);
            			if (resultPlayList != null) {
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                setCurrentPlaylist(resultPlayList);
			                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlayList.id);
			    			broadcaster.sendBroadcast(broadcastIntent);
            			}
     	    	        // The save runs in this same request, so after the EXPANDED broadcast the
     	    	        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
     	    	        if (saveAfterExpanding) {
     	    	        	savePlaylist(resultPlayList, filename);
     	    	        }
     	    	        return;
            		}
    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        	broadcastError(null, playlistId);
            	    return;
            	}
	        	// Reached when there is no current playlist to expand; the error broadcast then
	        	// carries neither a filename nor a playlist id.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, null);
        	    return;
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        	    // This saves whatever currentPlaylist holds; savePlaylist rejects a null playlist
        	    // or a missing filename with ERROR_SAVING.
        	    savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    private void savePlaylist(Playlist sourcePlayList, String fileName) {
    	// A null playlist, or a null or empty file name, ends with ERROR_SAVING and an error
    	// broadcast carrying whatever name was given.
    	if (sourcePlayList == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// The loader field now holds the save task; because the status is SAVING, onDestroy does
    	// not mark it cancelled.
    	loader = new Playlist.PlaylistFileTask(sourcePlayList);
    	if (loader != null) {
	        try {
	            loader.save(this, fileName);
	            setStatus(PlaylistStatus.SAVED);
	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
	            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
	        } catch (IOException e) {
				e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(fileName, null);
	            return;
			}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
    }

    
    /**
     * Stores the status in the service field and in shared preferences.
     */
    private  void setStatus(PlaylistStatus playlistStatus) {
    	status = playlistStatus;
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREF_STATUS, status.name());
        		// commit writes synchronously, so static readers such as getStatus see the new
        		// value as soon as setStatus returns.
        		editor.commit();
        	}
        }
    }

    /**
     * Every error broadcast carries the current status name; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(broadcastIntent);
		return;
    }
}
