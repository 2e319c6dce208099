/*
 * Keeps an in-memory map of cached audio entries for one named cache file and runs the work around
 * it by starting other services to load, save, download and update entries. Their results come
 * back as local broadcasts to four inner receivers, which update the map and re-broadcast this
 * service's own events. A static registry lets maps be handed over by file name, and savingFile,
 * loadingFile and nextFilename order saves and loads so that one save or load per name runs at a
 * time. Downloads are counted in activeDownloads: each start raises it and each finish lowers it.
 * When it reaches zero the service saves pending changes and leaves the foreground.
 */
package com.JalsaVo.Fullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service (onBind) and a started one (onStartCommand). onCreate must run
 * before any method that broadcasts, because the broadcast manager is only assigned there.
 */
public class AudioCacheService extends Service implements CacheListener {

	/**
	 * Each receiver is non-null only while registered: onCreate registers it once and onDestroy
	 * unregisters it and sets it back to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate; every broadcast helper and receiver sends through it, so they throw a
     * NullPointerException if called before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file the current map belongs to. Only switchCache changes it. It is
     * stamped on every download request so receivers can tell results for this file from results
     * for another.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save finishes; the saver receiver loads it on any outcome,
     * and loadCache clears it when that name is loaded directly.
     */
    private String nextFilename = "";
    /**
     * Name of the save or load now running, or empty when none; they stay null until onCreate sets
     * them to empty. They block a duplicate start for the same name, and receivers drop results
     * whose name does not match.
     */
    private String savingFile, loadingFile;

    /**
     * Wall-clock milliseconds; hasChanges compares them. For example, a change at 5000 after a
     * save at 4000 means unsaved changes, while a save at 6000 clears that.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Raised by each download startDownload begins and lowered once per finished, cancelled or
     * failed download; it is clamped at zero and never goes below it.
     */
    private int activeDownloads;
	@Nullable
    private Set<String> pendingUrls;

	/**
	 * Optional extra observer that receives every status change after the STATUS_CHANGE broadcast
	 * has been sent.
	 */
	private CacheListener.StatusListener listener;

    /**
     * Map in use for currentFilename. It is replaced by switchCache or a merge load, and set to
     * null in onDestroy.
     */
    AudioCacheMap cacheMap;

	@NonNull
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

	@NonNull
    private CacheListener.StatusListener statusCallback = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.JalsaVo.Fullalbum.extra.STATUS", status.name());
            broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    @Nullable
    private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Null or empty names are ignored; a null map removes the name's entry instead of storing
	 * null, because ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0)
			return;

		if (cacheRegistry == null)
			cacheRegistry = new ConcurrentHashMap<>();
		if (cacheRegistry != null) {
			if (map != null)
				cacheRegistry.put(filename, map);
			else
				cacheRegistry.remove(filename);
		}
	}

    @Nullable
    public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0)
			return null;
		if (cacheRegistry == null)
			return null;
		return cacheRegistry.get(filename);
	}

    /**
     * Sets a "notfound_" flag for the key in private preferences. isNotFound reads this flag, so
     * mergeCache never again tries that name. apply writes in the background, so the flag is
     * visible in memory at once.
     */
    private static void markNotFound(Context ctx, String key) {
    	if (key == null || key.length() <= 0)
    		return;
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
        	return;
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null)
        	return;
        edit.putBoolean("notfound_" + key, true);
        edit.apply();
        return;
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. Otherwise it
     * registers the map under the name so the saver can find it through getCacheMap, and marks the
     * name as the save in flight.
     */
    private void startSaver(String filename, @Nullable AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null
                || filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.JalsaVo.Fullalbum.extra.FILENAME", filename);
        savingFile = filename;

        // ContextCompat starts it as a foreground service on API 26 and later, and as a plain
        // service before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Skips a name that is already loading; after starting, loadingFile holds the name until the
     * loader receiver sees a matching result.
     */
    final void loadCache(String filename) {
    	if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
    		return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.JalsaVo.Fullalbum.extra.FILENAME", filename);
		loadingFile = filename;

		startService(intent);	// don't use ContextCompat.startForegroundService here

        // A direct load fulfils a queued one, so the saver receiver must not start the same load a
        // second time.
        if (filename.equals(nextFilename))
            nextFilename = "";
    }

    /**
     * When the registry already holds a map for the name, that map is adopted and its callbacks
     * are pointed here. When it does not, an empty map is registered under the name and a load is
     * started; entries gathered in it are later merged into the loaded map by the loader receiver.
     * In both cases currentFilename becomes the new name.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap oldMap = cacheMap;
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.setListener(statusCallback);
            registerCache(filename, cacheMap);

            loadCache(filename);
        }
        else {
            map.setDeleteCallback(deleteCallback);
            map.setListener(statusCallback);

            // The identity check stops a map being merged into itself when the registry already
            // returns the map in use.
            if (merge && oldMap != null && map != oldMap)
                map.mergeFrom(oldMap);
            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * True only if some change is stamped later than the last confirmed save; both start at zero,
     * so a fresh service reports no changes.
     */
    private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Carries an empty FILE extra and no message, so listeners get a bare failure with no detail.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FILE", "");

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The key travels as FROM_URI and the file path as TO_PATH, the same extras the DELETED
     * broadcast uses.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", key);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", key);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Unlike broadcastError, this adds a readable message and names the key in FILE.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.ERROR_MESSAGE", msg);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FILE", key);

        localBroadcastManager.sendBroadcast(broadcast);
    }

	final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(broadcast);
    }

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * Built once and reused for both the foreground notification and the progress updates. Its
	 * channel id must match the channel created in onCreate. Text and progress set by one caller
	 * stay on the builder until another call overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns false for a null key and whenever no download is pending.
	 */
	final boolean isPending(String key) {
		if (pendingUrls != null && key != null) {
			return pendingUrls.contains(key);
		}
		return false;
	}

	/**
	 * ArraySet ignores duplicates, so adding a key already pending from DOWNLOADING or
	 * startDownload leaves one entry.
	 */
	private void addPendingUrl(String key) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<>();
		pendingUrls.add(key);
	}

	/**
	 * The map made here has no status listener yet; onCreate attaches statusCallback once the
	 * broadcast manager exists to report through.
	 */
	public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(deleteCallback);
	}

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// The id "audio_cache" ties this channel to the builder in getNotificationBuilder. The
			// low importance, hidden lock-screen content and disabled lights and vibration keep
			// download notices quiet.
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing or shared EMPTY map with a private one before the listener is
		// attached, so the shared instance never calls into this service.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteCallback);
		}
		cacheMap.setListener(statusCallback);

        // Each filter takes only the actions its receiver handles, and the null checks keep a
        // receiver from being registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter fileDownloaderIntentFilter =
                    new IntentFilter("com.JalsaVo.Fullalbum.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.JalsaVo.Fullalbum.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderIntentFilter.addAction("com.JalsaVo.Fullalbum.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.JalsaVo.Fullalbum.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.JalsaVo.Fullalbum.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, fileDownloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter audioCacheSaverIntentFilter =
                    new IntentFilter("com.JalsaVo.Fullalbum.AudioCacheSaver.broadcast.SAVED");
            audioCacheSaverIntentFilter.addAction("com.JalsaVo.Fullalbum.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverIntentFilter.addAction("com.JalsaVo.Fullalbum.AudioCacheSaver.broadcast.ERROR");
            audioCacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, audioCacheSaverIntentFilter);
                // Clears any name left over so a save can start on the first request.
                savingFile = "";
            }
        }
        
        if (loaderReceiver == null) {
            final IntentFilter audioCacheLoaderIntentFilter =
                    new IntentFilter("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.LOADED");
            audioCacheLoaderIntentFilter.addAction("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            audioCacheLoaderIntentFilter.addAction("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderIntentFilter.addAction("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.ERROR");
            audioCacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, audioCacheLoaderIntentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
			final IntentFilter audioCacheUpdaterIntentFilter =
					new IntentFilter("com.JalsaVo.Fullalbum.AudioCacheUpdater.broadcast.SAVED");
			audioCacheUpdaterIntentFilter.addAction("com.JalsaVo.Fullalbum.AudioCacheUpdater.broadcast.CANCELLED");
			audioCacheUpdaterIntentFilter.addAction("com.JalsaVo.Fullalbum.AudioCacheUpdater.broadcast.ERROR");
			audioCacheUpdaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, audioCacheUpdaterIntentFilter);
			}
		}
    }

    /**
     * Receivers are removed first so no results arrive while the service shuts down. Because
     * savingFile is reset to empty, saveCurrent then starts a save whenever changes exist. Finally
     * the map's callbacks are detached, since the registry can keep the map alive after this
     * service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

        // The map is registered under its name by startSaver, so the saver can still reach it
        // after cacheMap is set to null below.
        saveCurrent();

        if (cacheMap != null) {
            cacheMap.setListener(null);
            cacheMap.setDeleteCallback(null);
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
    START_STICKY tells the OS to recreate the service after it has enough
    memory and call onStartCommand() again with a null intent. START_NOT_STICKY tells
    the OS to not bother recreating the service again. START_REDELIVER_INTENT tells the OS
    to recreate the service and deliver the same Intent to onStartCommand().
    This is useful for Services such as downloading files from the web.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent with an action; an intent without an action makes the equals
		// calls below throw.
		String action = intent.getAction();

		if (action.equals("com.JalsaVo.Fullalbum.AudioCache.action.START")) {
			// the service is running now, nothing more to do
		}
		else if (action.equals("com.JalsaVo.Fullalbum.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file, so a bare SAVE_CACHE saves
            // the map in use.
            String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
        	if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        		filename = currentFilename;
			// With ONLY_IF_CHANGED true the save runs only when hasChanges holds; without that
			// extra it always runs.
			if (!intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.ONLY_IF_CHANGED", false) || hasChanges())
                saveCache(filename);
		}
        else if (action.equals("com.JalsaVo.Fullalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
            loadCache(filename);
        }
        else if (action.equals("com.JalsaVo.Fullalbum.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.JalsaVo.Fullalbum.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes forceDownload, which skips the already-cached check in
            // startDownload.
            startDownload(intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FROM_URI"),
                    intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", false),
					(PendingIntent) intent.getParcelableExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.JalsaVo.Fullalbum.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FROM_URI"));
        }
        return START_NOT_STICKY;    // do not auto-restart service
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles saver results only for the name in savingFile. On success, cancel or error alike, it
     * clears that slot and starts any queued load, so a load waits for the save before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.JalsaVo.Fullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    // Stamped when the result arrives, so hasChanges treats every change stamped
                    // before this moment as saved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFile = "";
                    if (nextFilename != null && nextFilename.length() > 0) {

                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.JalsaVo.Fullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastCancelled(filename);

                    savingFile = "";
                    if (nextFilename != null && nextFilename.length() > 0) {

                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.JalsaVo.Fullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";
                    if (nextFilename != null && nextFilename.length() > 0) {

                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Loads started by mergeCache carry MERGE_AND_DELETE and fold
     * another file into the current map. Plain loads from loadCache fill the map for
     * currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            	String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                	// A merge applies only to a different file whose loaded map is in the
                	// registry; otherwise nothing happens and no LOADED event is sent.
                	if (intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.MERGE_AND_DELETE", false)) {
						boolean wasDeleted = false;
                		if (!filename.equals(currentFilename)) {
                			AudioCacheMap map = getCacheMap(filename);
                			if (map != null) {
								map.setDeleteCallback(deleteCallback);
								map.setListener(statusCallback);

								// The map in use is folded into the loaded map, so entries from
								// both survive under the loaded map.
								if (map != cacheMap && cacheMap != null)
									map.mergeFrom(cacheMap); 	// merge the current map into the loaded one

								cacheMap = map; 			// replace the current map with the loaded one

								// The merged map now stands under the current name, so later
								// lookups and saves of that name use it.
								registerCache(currentFilename, cacheMap);

								// then delete old file
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onResult(boolean deleted) {
											if (deleted) {
												broadcastDeleted(filename, path);
											}
											else {
												broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
											}
										}
									}).execute(path);
								}
								// Marking the name and dropping its registry entry keep mergeCache
								// from loading this file again.
								markNotFound(AudioCacheService.this, filename);
								if (cacheRegistry != null) {
									cacheRegistry.remove(filename);
								}
								wasDeleted = true;
							}
						}
						if (wasDeleted) {
							// Stamping a change ensures the merged map is written by the next
							// saveCurrent.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) { 	// make sure the same file is still current
						switchCache(filename, true);

						if (filename.equals(nextFilename))
							nextFilename = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFile = "";
					}
                }
            } // Loaded
            else if ("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {

                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } // Cancelled
            else if ("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
				// For a merge, a missing file is only recorded so it is not tried again; the
				// caller's load slot is untouched and no error is broadcast.
				if (intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
				}
            } // FILE_NOT_FOUND
            else if ("com.JalsaVo.Fullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FILENAME");
				// Errors during a merge are dropped silently; only a plain load matching
				// loadingFile reports an error and frees the slot.
				if (!intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();

						loadingFile = "";
					}
				}
            } // Error
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which the download receiver starts to record a
     * finished download in a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("com.JalsaVo.Fullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.PATH");

					// Autoplay runs before the pending check, so it fires even when this download
					// is no longer tracked here.
					boolean playNow = intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", false);
					if (playNow) {
						PendingIntent autoplayIntent = (PendingIntent) intent
								.getParcelableExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// ignore
							}
						}
					}

					// A key that is no longer pending was already counted down elsewhere, so it is
					// only announced; counting it again would end foreground mode too early.
					if (!isPending(key)) {
						broadcastDownloaded(key, path);
						return;
					}

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}

					broadcastDownloaded(key, path);

					// This decrement pairs with the increment in startDownload. The clamp resets a
					// stray extra completion (for example, 0 becoming -1) back to 0. At zero the
					// map is saved if changed, and stopForeground(true) removes the ongoing
					// notification.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
            } // Saved
			else if ("com.JalsaVo.Fullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.KEY");
				if (key != null && key.length() > 0) {

					// Cancel and error results for keys no longer pending are ignored, so each
					// download lowers the counter only once.
					if (!isPending(key))
						return;

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
			else if ("com.JalsaVo.Fullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.KEY");
				if (key != null && key.length() > 0) {

					if (!isPending(key))
						return;

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
        }
    }

    /**
     * Handles every downloader broadcast. A result counts for the current file when its
     * AUDIO_CACHE_FILENAME equals currentFilename; other results are acted on only if the current
     * map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			String filename = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));

			// download has started
			if ("com.JalsaVo.Fullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {

					if (!isCurrentFile && !cacheMap.isLoaded(key))
						return;

					String to = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.TO_PATH");
					// Adding the key here as well as in startDownload keeps it tracked even when
					// the download was not started by startDownload; the set ignores the
					// duplicate.
					cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
					addPendingUrl(key);

					Intent broadcast = new Intent();
					broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", key);
					broadcast.putExtra("com.JalsaVo.Fullalbum.extra.TO_PATH", to);

					localBroadcastManager.sendBroadcast(broadcast);
				}
			} // Downloading
			else if ("com.JalsaVo.Fullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // download is complete, now update the cache
                String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// Here the map records the download as complete, which fires statusCallback
					// and so marks unsaved changes.
					if (isCurrentFile || cacheMap.isLoaded(key)) {
						String path = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.TO_PATH");

						cacheMap.setDownloadFlag(key, true);
						cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

						boolean playNow = intent.getBooleanExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", false);
						if (playNow) {
							PendingIntent autoplayIntent = (PendingIntent) intent
									.getParcelableExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// ignore
								}
							}
						}

						// This must be read before the key is removed below, since isPending would
						// be false afterwards.
						boolean removePending = isCurrentFile || isPending(key);
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, path);

						if (removePending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}

					// When the download belongs to another cache file, AudioCacheUpdater is
					// started with the original extras plus the file, key and path so that file's
					// saved map records the download. Its result returns through
					// AudioCacheUpdaterReceiver.
					if (!isCurrentFile) {
						// remediate the cache map on disk for a different filename
						String path = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.TO_PATH");

						if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
							Intent saveIntent = new Intent("com.JalsaVo.Fullalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								saveIntent.putExtras(intent.getExtras());
							}
							saveIntent.putExtra("com.JalsaVo.Fullalbum.extra.AUDIO_CACHE_FILENAME", filename);
							saveIntent.putExtra("com.JalsaVo.Fullalbum.extra.KEY", key);
							saveIntent.putExtra("com.JalsaVo.Fullalbum.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
						}
					}
				}
            } // Downloaded
            else if ("com.JalsaVo.Fullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {

					if (!isCurrentFile && !cacheMap.isLoaded(key))
						return;

					// Missing extras default to 0. setProgress takes ints, so both byte counts are
					// narrowed and values beyond Integer.MAX_VALUE do not fit.
					long progress = intent.getLongExtra("com.JalsaVo.Fullalbum.extra.PROGRESS_BYTES", 0L);
					long length = intent.getLongExtra("com.JalsaVo.Fullalbum.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.TO_PATH");

					// Shows only the file name: "/data/files/audio/track.mp3" gives "track.mp3". A
					// backslash is tried when there is no slash, a path with neither is kept
					// whole, and a null path shows empty text.
					String name = "";
					if (path != null) {
						int pos = path.lastIndexOf('/');
						if (pos < 0) pos = path.lastIndexOf('\\');
						if (pos >= 0) path = path.substring(pos + 1);
						name = path;
					}

					final Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) length, (int) progress, false)
							.build();

					// Uses the same id as startForeground, so the ongoing download notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} // Progress
			else if ("com.JalsaVo.Fullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {

					if (!isCurrentFile && !cacheMap.isLoaded(key))
						return;

					cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

					// As with DOWNLOADED, only downloads tracked here, or those of the current
					// file, lower the counter.
					if (isCurrentFile || isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
            } // Cancelled
            else if ("com.JalsaVo.Fullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.FROM_URI");
				if (key != null && key.length() > 0) {

					if (!isCurrentFile && !cacheMap.isLoaded(key))
						return;

					cacheMap.setState(key, CacheItem.CacheState.ERROR);

					// A downloader message is passed on without a FILE extra; with no message the
					// bare broadcastError is sent.
					String msg = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.JalsaVo.Fullalbum.extra.ERROR_MESSAGE", msg);

						localBroadcastManager.sendBroadcast(broadcast);
					} else
						broadcastError();

					if (isCurrentFile || isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
            } // Error
        }
    }

    /*****************************
     * Service APIs
     */

    // setter/getter APIs

    public final void setProgress(String key, int progressPercent) {
        // The setters and getters below only reach the current map; after onDestroy sets it to
        // null, setters do nothing and getters return neutral defaults.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progressPercent);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    public final void setDownloadFlag(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloadFlag(key, downloaded);
        }
    }

    /**
     * Without a map, this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isLoaded(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Without a map, this returns an empty string rather than null.
     */
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(key);
        }
        return "";
    }

    /**
     * Deletes a cached file.
     * @param key the url of the cached file to delete
     */
    public final boolean deleteCachedFile(final String key) {
        // Returns false when there is no map or key, when cache use is not allowed, or when the
        // key is not cached. Otherwise it returns true even if the deletion, which runs in the
        // background, later fails; that failure is reported only by broadcast.
        if (cacheMap == null || key == null || key.length() <= 0)
            return false;

		if (!NetworkPolicy.isCacheAllowed())
			return false;

        if (!cacheMap.isCached(key))
            return false;

		final AudioCacheMap map = cacheMap; // the service may be gone when the deletion ends
		final String path = cacheMap.getCachePath(key);
		// An empty recorded path leaves the entry untouched but still returns true.
		if (path != null && path.length() > 0) {
			final File file = new File(path);
			if (file.exists()) {
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onResult(boolean deleted) {
						if (deleted) {
							map.setDownloadFlag(key, false);
							map.setState(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						}
						else
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}).execute(path);
				return true;
			}
			// The file is already gone from disk, so the entry is reset at once and no delete task
			// or DELETED broadcast is needed.
			cacheMap.setDownloadFlag(key, false);
			cacheMap.setState(key, CacheItem.CacheState.READY);
		}
        return true;
    }

	/**
	 * Returns true if the item is already pending or cached or a download has been requested,
	 * otherwise false. Note that a download may not have started under all circumstances and
	 * the cache will be updated when the process finishes.
	 */
    public final boolean download(String key) {
		// Passes no forced download, no autoplay and no autoplay intent.
		return startDownload(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file on disk, or newly
	 * queued. It returns false for an empty key, a missing map, or when the network policy forbids
	 * downloading. An entry marked cached whose file has vanished is downloaded again.
	 */
	public final boolean startDownload(String key, boolean forceDownload, boolean playNow, @Nullable PendingIntent playNowIntent) {

		// check to see if the requested item is already being downloaded
		if (isPending(key))
			return true;

		if (cacheMap != null
				&& key != null && key.length() > 0) {

			if (!forceDownload && cacheMap.isCached(key)) {

				String localPath = cacheMap.getCachePath(key);
				// The file's presence is checked as well as the map's flag, so a cached entry
				// counts only when its file exists.
				if (new File(localPath).exists()) {
					cacheMap.setState(key, CacheItem.CacheState.READY);

					Intent broadcast = new Intent();
					broadcast.setAction("com.JalsaVo.Fullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", key);
					broadcast.putExtra("com.JalsaVo.Fullalbum.extra.TO_PATH", localPath);

					localBroadcastManager.sendBroadcast(broadcast);

					return true;
				}
			}

			if (NetworkPolicy.isDownloadAllowed()) {

				cacheMap.setState(key, CacheItem.CacheState.QUEUED);

				// Creates the cache directory in case it does not exist yet; if it already exists,
				// mkdirs simply returns false, which is ignored.
				File pathToFile = new File(cacheMap.getCacheDirectory());
				pathToFile.mkdirs();

				// display an ongoing notification to user while the download is underway
				Notification notification = getNotificationBuilder()
						.setContentText("") // this will get updated when we get the first progress broadcast
						.build();
				// The counter is raised before entering the foreground, and each later completion,
				// cancel or error for this key must lower it exactly once.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);

				// The target path is recorded in the map before the request, so TO_PATH below
				// reads back the same path.
				String localPath = cacheMap.createPath(key);
				cacheMap.setPath(key, localPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", key);
				intent.putExtra("com.JalsaVo.Fullalbum.extra.TO_PATH", cacheMap.getCachePath(key));
				intent.putExtra("com.JalsaVo.Fullalbum.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", playNow);
				// This name decides later whether results update the current map or, if the
				// current file has changed by then, go through AudioCacheUpdater.
				intent.putExtra("com.JalsaVo.Fullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.JalsaVo.Fullalbum.extra.TIMESTAMP", System.currentTimeMillis());
				if (playNowIntent != null)
					intent.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY_INTENT", playNowIntent);
				intent.putExtra("com.JalsaVo.Fullalbum.extra.OVERWRITE", false);

				// responses of these types are not accepted as downloaded audio
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.JalsaVo.Fullalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				startService(intent);

				// Marking the key pending after the request is sent makes a repeated call return
				// true at once instead of starting a second download.
				addPendingUrl(key);

				return true;
			}
		}

		return false;
	}

	/**
	 * Cancels a download that is queued or in progress.
	 */
	public final void cancelDownload(String key) {
		// Acts only on entries in the QUEUED or DOWNLOADING state; any CANCELLED broadcast that
		// follows is handled by FileDownloaderReceiver.
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cacheMap.getState(key);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.JalsaVo.Fullalbum.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", key);
				intent.putExtra("com.JalsaVo.Fullalbum.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.JalsaVo.Fullalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(intent);
			}
		}
	}

	/**
     * Saves audio cache to a file.
     * If no cache map is loaded, this call will do nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Writes the map under currentFilename only when hasChanges holds; every download counter that
     * reaches zero, and onDestroy, call this.
     */
    private void saveCurrent() {
        if (hasChanges()) {
            saveCache(currentFilename);
        }
    }

	/**
	 * The name must be non-null. Names marked not found and the current file are skipped.
	 * loadingFile is not set, so this load bypasses the duplicate guard, and its results are
	 * handled by the MERGE_AND_DELETE branches of the loader receiver.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0 && !isNotFound(filename) && !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.JalsaVo.Fullalbum.extra.FILENAME", filename);
			intent.putExtra("com.JalsaVo.Fullalbum.extra.MERGE_AND_DELETE", true);

			startService(intent);
		}
	}

	/**
	 * Reads the flag written by markNotFound; an empty name is never reported as not found.
	 */
	private boolean isNotFound(String filename) {
		if (filename == null || filename.length() <= 0)
			return false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null)
			return false;
		return prefs.getBoolean("notfound_" + filename, false);
	}

    /**
     * The name must be non-null, and an empty name is ignored. Re-selecting the current file does
     * nothing. For the first file, the map built before any file was chosen is merged in so its
     * entries are kept. Otherwise the current map is registered and saved under its old name, then
     * the new file's map is adopted or loaded without merging; for example, moving from "a" to "b"
     * saves "a" and loads "b".
     */
    public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
		    if (cacheMap != null) {
                if (filename.equals(currentFilename))
                    return;

                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                // unload the current cache to a file in case we need it again later
                registerCache(currentFilename, cacheMap);

                saveCache(currentFilename);
            }

            // This is also reached when cacheMap is null, so a name set after onDestroy still gets
            // a fresh map.
            switchCache(filename, false);
		}
    }
}
