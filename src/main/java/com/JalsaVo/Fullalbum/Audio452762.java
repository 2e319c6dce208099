/*
 * Shows a list of audio tracks with player controls and drives playback through a bound
 * AudioService, sending it commands as intents. The playlist is either built at once from resource
 * arrays or loaded and expanded in the background by Audio452762_PlaylistManager;
 * PlaylistManagerReceiver adopts each new playlist, syncs it with the service and refreshes the
 * list. AudioServiceReceiver turns service broadcasts into seek bar, time, title and play/pause
 * updates, but only while the service holds a playlist matching this one. A per-track context menu
 * sets ringtone, notification or alarm sounds after the write-settings and storage permission
 * steps, and can share, download, delete or show track info fetched by background tasks. onStart
 * binds the service and registers the receivers, onStop releases them, so most service paths first
 * check audioService for null.
 */
package com.JalsaVo.Fullalbum;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that shows a list of audio files that can be played.
 */
public class Audio452762 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/* Decides whether the parent activity can be reached. */
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	// The app ID used for share links
	int appId = -1;

	/**
	 * True when the track type and file resources allow expansion; it then turns on the refresh
	 * action, makes onStop save the playlist and makes onRestart reload or re-expand it; kept
	 * across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * When set, refreshAdapter and the service connection start track 0 and then clear it;
	 * onCreate resets it to false on every creation.
	 */
	private boolean autoPlayPending;

	/**
	 * True while the track info dialog (id 2) should be shown; the dialog's OK and cancel handlers
	 * clear it, it is saved across recreation, and onCreate uses it to pick a zero playlist age
	 * instead of one day.
	 */
	boolean showingTrackInfo;

	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean retainingInstance;

	/* The sound type waiting for a permission grant. */
	private int pendingRequestCode = -1;

	/* The playlist position waiting for a permission grant. */
	private int pendingTrackIndex = -1;

	/* The current playlist. */
	private Playlist playlist;

	/* Used to asynchronously update the cache states. */
	private CacheSyncTask cacheTask;

	/* The playback session functions for caching. */
	private CacheListener cacheSession;

	/**
	 * Taken from the binder in onServiceConnected and only cleared in onDestroy, so after onStop
	 * it can still point at the service even though serviceBound is false.
	 */
	private AudioService audioService;

	/**
	 * True once onServiceConnected has run; onStop unbinds only when this is set, and playTrack
	 * binds again when it is not.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is requested so onStart does not bind a second time before the
	 * connection callback arrives; cleared in onStop.
	 */
	private boolean serviceBinding = false;

	/**
	 * Non-null exactly while registered with broadcastManager: created and registered in onStart,
	 * unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * When null, the download, offline-play and delete actions fall back to starting
	 * AudioCacheService with an intent; cancel and progress reset need it bound.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	/**
	 * Obtained in onCreate; every receiver of this activity is registered and unregistered through
	 * this local manager.
	 */
	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/* Current state of time blink. On == true, Off == false. */
	private boolean timeBlinkOn = false;

	/* The button used play or resume the current file. */
	private ImageButton playButton;

	/* The button used to pause the current file. */
	private ImageButton pauseButton;

	/* Currently selected indicator color. */
	private int tintColor = -536870913;

	/* Currently selected accent color. */
	private int accentColor = -536870913;

	/* Currently selected toolbar color. */
	private int toolbarColor;

	/* The seek bar showing the progress of the current file. */
	private SeekBar seekBar;

	/* The text view for the current track title. */
	private TextView trackTitleView;

	/**
	 * The last text passed to setTrackTitle; several paths compare it with the no_track string to
	 * decide whether the title may be overwritten or blanked, and it is restored after recreation.
	 */
	private String statusText;

	/* The text view for the current track time. */
	private TextView currentTimeView;

	/* The text view for the total track time. */
	private TextView totalTimeView;

	/* The view showing the list. */
	protected RecyclerView recyclerView;

	/* The layout manager for the item list. */
	protected LinearLayoutManager layoutManager;

	/* Whether the items of the context menu are enabled. */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/* Whether the share item of the options menu is enabled. */
	private boolean shareMenuEnabled = true;

	/**
	 * Inflated in onCreateDialog for id 2 and filled in onPrepareDialog; onSaveInstanceState reads
	 * its scroll view to remember how far the description was scrolled.
	 */
	private View trackInfoView;

	/**
	 * Scroll offset of the track info description, reapplied by a posted scrollTo in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the track info dialog rows; each row is hidden when its string is
	 * null or empty, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; it must be set before showDialog(3) because
	 * onPrepareDialog reads it to start the fetch, and it is saved as a parcelable so a recreated
	 * activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running metadata task; cancelled from the progress dialog's cancel handler and in
	 * onDestroy, and cleared by showTrackInfo when results arrive.
	 */
	MetadataLoadTask trackInfoTask;

	/**
	 * URL whose status page is skipped by isNewHtml; saved under the key "LastBad7Html", and
	 * volatile so a write from any thread is seen by the UI thread that reads it.
	 */
	volatile String lastBadHtml;

	/*
	 * Gets the caption text for a track that corresponds to the specified
	 * AudioItem.
	 * 
	 * @param item The AudioItem for the result.
	 * 
	 * @return The track info text.
	 */
	private String getListeningText(AudioItem item) {

		// Builds "Title (Artist, Album, Year)" leaving out empty parts and their commas, then
		// appends the URI when the item includes one; with no title the URI stands alone. Example:
		// title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)", then wrapped in
		// the listening_to string.
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of artist, album or year is
				// present, so a title alone such as "Song" stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.includesUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listeningText = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		// An empty result stays empty instead of being wrapped, which lets callers detect it and
		// share the app link instead.
		listeningText = listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
		return listeningText;
	}

	/*
	 * Called when a ContextMenu is created.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		// Nothing is added for a missing playlist or an invalid position. The group id encodes the
		// action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info) and the item id
		// carries the playlist position, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry is offered only on devices with telephony; hasTelephony
				// treats a missing TelephonyManager as having it.
				if (hasTelephony()) {
					menu.add(1, position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * Called when a ContextMenu item is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the playlist position set in onCreateContextMenu; -1 means the item did
		// not come from this track menu, so the base class handles it.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1: // ringtone
			if (ringtoneEnabled) {
				// On Android M and later writing system settings needs a user grant; without it
				// the confirm dialog sends the user to the settings screen and onActivityResult
				// resumes with the saved pending type and index.
				if (canWriteSettings()) {
					setSoundWithPermission(1, position);
				} else {
					requestWriteSettingsThenSet(1, position);
				}
			}
			break;

		case 2: // notification
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, position);
				} else {
					requestWriteSettingsThenSet(2, position);
				}
			}
			break;

		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, position);
				} else {
					requestWriteSettingsThenSet(3, position);
				}
			}
			break;

		case 4: // share
			Intent intent = null;
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String listeningText = getListeningText(selectedItem);
						// An item that yields no text at all is shared as the app link instead, so
						// the share intent never carries an empty text.
						if (listeningText.length() == 0) {
							listeningText = getString(R.string.listening_to,
									AppInfo.getAppLink(this, appId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, listeningText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 6: // track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// The pending item must be stored before showDialog(3), since onPrepareDialog
					// for that id reads it to choose and start the fetch task.
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}
			break;

		case 11: // play offline
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				// Only downloadable, non-live tracks are handled. A PLAY intent for this track is
				// wrapped in a PendingIntent and given to the cache service to fire when the
				// download finishes; it carries the track index, playlist id, manager action
				// prefix, optional title and a second PendingIntent that starts a load of the
				// saved playlist file.
				if (selectedItem != null
						&& selectedItem.isDownloadable()
						&& !selectedItem.trackType.isLiveStream()) {

					// Start the playback when the download is complete
					int requestCode = IdGenerator.nextId();
					Playlist downloadPlaylist = playlist;
					String episodeTitle = selectedItem.title;
					Intent playItem = new Intent(
							"com.JalsaVo.Fullalbum.audio.action.PLAY", null, this,
							AudioService.class);
					playItem.putExtra(
							"com.JalsaVo.Fullalbum.extra.TRACK_INDEX",
							position);
					playItem.putExtra(
							"com.JalsaVo.Fullalbum.extra.PLAYER_TYPE",
							0);
					if (downloadPlaylist != null) {
						playItem.putExtra(
								"com.JalsaVo.Fullalbum.extra.PLAYLIST_ID",
								downloadPlaylist.id);
					}
					playItem.putExtra(
							"com.JalsaVo.Fullalbum.extra.PLAYLIST_MANAGER_PREFIX",
							Audio452762_PlaylistManager.getActionPrefix());
					if (episodeTitle != null && !episodeTitle.isEmpty()) {
						playItem.putExtra(
								"com.JalsaVo.Fullalbum.extra.TITLE",
								episodeTitle);
					}
					Intent loadPlaylist = Audio452762_PlaylistManager.createLoadIntent(this,
							"Audio452762_playlist.json");
					playItem.putExtra(
							"com.JalsaVo.Fullalbum.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.nextId(), loadPlaylist, 0));

					// Request codes come from IdGenerator.nextId(); with flags 0 the platform
					// would hand back an existing PendingIntent whose request code and intent
					// match, keeping its old extras.
					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, playItem, 0);
					if (pendingIntent != null) {

						// Download the file, then play it
						if (audioCacheService != null) {
							// A bound cache service takes the download directly; otherwise the
							// same request goes out as a DOWNLOAD intent with AUTOPLAY true and
							// the play PendingIntent as an extra.
							audioCacheService.startDownload(selectedItem.uri, false, true,
									pendingIntent);
						} else {
							Intent download = new Intent(
									"com.JalsaVo.Fullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							download.putExtra(
									"com.JalsaVo.Fullalbum.extra.FROM_URI",
									selectedItem.uri);
							download.putExtra(
									"com.JalsaVo.Fullalbum.extra.AUTOPLAY",
									true);
							download.putExtra(
									"com.JalsaVo.Fullalbum.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(download);
						}
					} else {
						Toast.makeText(
								Audio452762.this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12: // download
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				// Plain download without playback, with the same bound-or-intent fallback as
				// offline play and AUTOPLAY false; live streams and non-downloadable items are
				// ignored.
				if (selectedItem != null
						&& selectedItem.isDownloadable()
						&& !selectedItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.uri);
					} else {
						Intent download = new Intent(
								"com.JalsaVo.Fullalbum.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						download.putExtra(
								"com.JalsaVo.Fullalbum.extra.FROM_URI",
								selectedItem.uri);
						download.putExtra(
								"com.JalsaVo.Fullalbum.extra.AUTOPLAY",
								false);
						startService(download);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it the selection does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
			}
			break;

		case 14:
		case 15: // play now
			playTrack(position);
			break;

		case 16: // pause now
			if (audioService != null) {
				// Pause only applies when the service holds this playlist and the chosen row is
				// its current track; otherwise the selection is silently ignored.
				if (playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;

		case 17: // stop now
			if (audioService != null) {
				if (playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			break;

		case 18: // reset position
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the track now loaded in the service the player seeks to 0 and the stored
				// cache progress is zeroed; for any other track only the stored progress is
				// zeroed, which needs the bound cache service. The adapter refresh then redraws
				// the shown progress.
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getUri(position),
								0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(
							playlist.getUri(position), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter tempAdapter = recyclerView
							.getAdapter();
					if (tempAdapter != null) {
						tempAdapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19: // delete offline files
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem != null) {
					// Deletes the offline copy directly when the cache service is bound, otherwise
					// through a DELETE intent to AudioCacheService.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					} else {
						Intent delete = new Intent(
								"com.JalsaVo.Fullalbum.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						delete.putExtra(
								"com.JalsaVo.Fullalbum.extra.FROM_URI",
								selectedItem.uri);
						startService(delete);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Only cases that break out of the switch reach here and report the item as handled; the
		// default case has already returned the base class result.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Static accessors that take the activity explicitly, so code holding an Audio452762 reference
	 * can show results and clear the track info state.
	 */
	static void showTrackInfo(Audio452762 activity, AudioItem item, TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	static void resetTrackInfoScroll(Audio452762 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio452762 activity) {
		activity.trackInfoTask = null;
	}

	static void clearPendingTrackInfo(Audio452762 activity) {
		activity.pendingTrackItem = null;
	}

	/*
	 * Shows the track info dialog for the specified AudioItem and TrackInfo object.
	 * 
	 * @param item The AudioItem for which track info is to be shown.
	 * @param info The TrackInfo object that contains the track info to show.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info) {

		// The task and pending item are cleared before posting, so a recreation after this point
		// does not fetch again; the dialog work is posted to the handler, created on the UI thread
		// with the activity, because the result may be delivered from elsewhere.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Remove the progress dialog.
					removeDialog(3);

					String shoutcastText = "";
					// TrackInfo.none() is compared by identity and means no stream data, so only
					// the item title is used. With a stream title the dialog title becomes item
					// title, a blank line, then the stream title, for example "Song", "", "Live
					// Show".
					if (info != null && info != TrackInfo.none()) {
						String lineSeparator = System
								.getProperty("line.separator");

						// Build the title/shoutcast data text.
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Build the shoutcast statistics text
						shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(
										R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);

					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are emptied here so onPrepareDialog hides those rows,
					// and the scroll offset is reset so the description starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Show the track info dialog.
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/*
	 * Updates the icon and color of the 'shuffle' indicator.
	 * 
	 * @param mode The playlist mode.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {

		// SEQUENTIAL uses the normal tint and SHUFFLE the accent color, keeping the current
		// drawable; an unknown mode resets to the normal icon and tint and returns before the
		// final filter.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int tintColor = this.tintColor;
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				tintColor = this.tintColor;
				break;
			case SHUFFLE:
				tintColor = accentColor;
				break;
			default:
				// unknown
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Sets the shuffle mode.
	 * 
	 * @param mode The PlaylistMode to apply.
	 * 
	 * @param toastMsg The toast message to show after update. If null or empty, no
	 * toast is shown.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastMsg) {

		// The activity playlist takes the mode and is shuffled when turning shuffle on. The
		// service playlist is also shuffled only if its tracks differ from the activity's, so when
		// both fields hold the same or an identical playlist (onServiceConnected can share one
		// object) it is not shuffled twice.
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				if (this.playlist != null) {
					if (!servicePlaylist.hasSameTracks(this.playlist)) {
						// Content has changed. Do a normal shuffle
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// The mode name is persisted under PLAYLIST_MODE, where getShuffleMode reads it back with
		// valueOf; commit writes synchronously before the toast.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/*
	 * Updates the icon and color of the 'repeat' indicator.
	 * 
	 * @param mode The repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		// OFF shows the repeat icon with the normal tint, ONE_TRACK the repeat-one icon with the
		// accent, ALL_TRACKS the repeat icon with the accent; an unknown mode returns early with
		// the default icon and tint.
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int tintColor = this.tintColor;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				tintColor = this.tintColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				tintColor = accentColor;
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getThemeColor(this,
						R.attr.colorPrimary));
				tintColor = accentColor;
				break;
			default:
				// unknown
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Sets the playlist repeat mode.
	 * 
	 * @param mode The RepeatMode to apply.
	 * 
	 * @param toastMsg The toast message to show after update. If null or empty, no
	 * toast is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

		// The mode goes to the service, the activity playlist and the REPEAT_MODE preference, so
		// all three agree after any change.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/*
	 * Shows a short toast with the specified text, reusing the same toast.
	 */
	private void showToast(String text) {

		// One Toast is reused, so quick successive shuffle or repeat taps replace the text instead
		// of queueing several toasts.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/*
	 * Shows the refresh progress, or remembers to do so when the menu item is
	 * ready.
	 */
	private boolean progressWanted;

	private void showRefreshProgress() {

		// The refresh action's expanded view serves as the progress display; if the menu item does
		// not exist yet, progressWanted records the request and onCreateOptionsMenu applies it.
		// The flag is also saved across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		} else {
			progressWanted = true; // Set bread crumb
		}
	}

	/*
	 * Stops the refresh progress.
	 */
	private void hideRefreshProgress() {

		// Collapsing needs the menu item, but the request flag is cleared either way so a later
		// menu creation does not show stale progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Clear bread crumb
		progressWanted = false;
	}

	/*
	 * Saves the current playback state.
	 */
	private void savePlaybackState() {

		// Stores the first fully visible row (0 when none) as listIndex for refreshAdapter, plus
		// the playlist's playback state name and current index, in the activity's private
		// preferences rather than the getPrefs file.
		if (this.layoutManager == null) {
			return;
		}

		// Get the top item in the view for an approximation of the scroll position
		int topItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topItem == RecyclerView.NO_POSITION) {
			topItem = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", topItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/* Retrieves the shared preferences for this class. */
	private SharedPreferences getPrefs() {

		// Named preferences file holding the persisted shuffle and repeat modes, separate from the
		// activity-private file used by savePlaybackState.
		return this.getSharedPreferences("com.JalsaVo.Fullalbum.AudioActivity",
				MODE_PRIVATE);
	}

	/*
	 * Gets the shuffle mode for the playlist.
	 * 
	 * @return The PlaylistMode.
	 */
	private Playlist.PlaylistMode getShuffleMode() {

		// A missing key yields SEQUENTIAL and valueOf throws for a stored name that is not a
		// constant; the playlist, service, SEQUENTIAL fallback chain only applies when getPrefs
		// returns null.
		SharedPreferences preferences = getPrefs();
		Playlist.PlaylistMode mode = preferences != null ? Playlist.PlaylistMode
				.valueOf(preferences.getString("PLAYLIST_MODE",
						Playlist.PlaylistMode.SEQUENTIAL.name())) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/*
	 * Gets the repeat mode for the playlist.
	 * 
	 * @return The RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		// Same pattern as getShuffleMode: a missing key yields OFF, and the playlist, service, OFF
		// fallback is used only when the preferences are null.
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode
				.valueOf(preferences.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/*
	 * Updates both the shuffle and the repeat indicators.
	 */
	private void updateIndicators() {

		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/*
	 * Shows a confirmation dialog.
	 * 
	 * @param messageText The confirmation message text to show.
	 * 
	 * @param listener An optional listener to handle 'yes' or 'no' responses while the
	 * dialog exists.
	 */
	private void showConfirmDialog(String messageText,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {

		// One listener receives both the OK and Cancel clicks, so callers switch on the button;
		// the cancel listener covers back-press or outside dismissal.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(messageText)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel).create();

		dialog.show();
	}

	/*
	 * Determines if the service is connected and currently playing this playlist.
	 * 
	 * @return true if the service is connected and playing the playlist, false
	 * otherwise.
	 */
	private boolean isServicePlayingPlaylist() {

		// True whenever the service holds a playlist matching this one, whether it is playing,
		// paused or stopped; most service commands and broadcasts are gated on it.
		return (audioService != null
				&& playlist != null && playlist.matches(
				audioService.getPlaylist()));
	}

	/*
	 * Updates visibility of the play and pause buttons depending on whether the
	 * service is playing at the moment.
	 * 
	 * @param playing True if the service is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// Exactly one of play and pause is visible; pause shows only when playback runs and the
		// service holds this playlist. Buttons are looked up lazily since the view may not have
		// been found yet.
		boolean isPlaying = playing && isServicePlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/* Checks whether the cached file with the specified name exists. */
	private boolean isCachedFileAvailable(String fileName) {

		// False when the cache service is unbound or the name is empty; otherwise checks the file
		// at the cache service's path for that name.
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/* Shows elapsed time for current playback. */
	private Runnable progressRunnable = new Runnable() {
		// Updates the seek bar and time text from the service position and reposts itself every
		// PROGRESS_UPDATE_INTERVAL_MS while the service plays, so the loop ends on its own after a
		// pause or stop. A position of -1 shows "0:00"; with seekBar null it neither updates nor
		// reposts.
		@Override
		public void run() {

			int currentPosition;
			if (audioService != null) {
				if (seekBar != null) {
					currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL_MS);
					}
				}
			}
		}
	};

	/*
	 * Sets the total time text for the current track.
	 * 
	 * @param text The String for the total time text view.
	 */
	private void setTotalTimeText(String text) {

		// The view is found lazily and cached; onStop leaves it cached, unlike the title and seek
		// bar.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/*
	 * Sets the text for the current track time.
	 * 
	 * @param text The String for the current time text view.
	 */
	private void setCurrentTimeText(String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/*
	 * Resets the seek bar and the current time text.
	 */
	private void resetProgress() {

		// The seek bar is looked up again when onStop has nulled it, then reset to 0 together with
		// the "0:00" time text.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/*
	 * Starts blinking the time text.
	 */
	private void startTimeBlink() {

		// progressTicker toggles the current time view's visibility to show a paused state.
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/*
	 * Stops the blinking and makes the time text visible.
	 */
	private void resetTimeVisibility() {

		// Stops the blink and forces the time visible, but only once the current time view has
		// been found; before that nothing is stopped.
		if (progressTicker != null) {
			if (currentTimeView != null) {
				progressTicker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/* Event name for this item. */
	private static String getEventName() {

		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/* Auto play indicator. */
	private int autoPlayTrack = -1;

	/*
	 * Called when an individual list item is clicked.
	 */
	@Override
	public final void onItemClick(int position) {

		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/*
	 * Starts playing the track that corresponds to the specified index.
	 * 
	 * @param index The position of the AudioItem in the playlist.
	 */
	private void playTrack(int index) {

		// Sets the current index on the activity playlist, reads the item through the adapter so
		// the index must match its rows, then hands the playlist to the service and starts a PLAY
		// command with that index. With no service reference or no item nothing is played.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setStartPaused(false);
			Intent playItem = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playItem.putExtra("com.JalsaVo.Fullalbum.extra.TRACK_INDEX", index);
			startService(playItem);
			// Nulling the title view makes updatePlaybackUi find it again and, by its
			// trackTitleView == null test, replace the title with the service's now-playing text.
			trackTitleView = null;
			// If not bound, the same PLAY intent is used to bind and the method returns;
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playItem, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/*
	 * Starts the 'set ringtone' process after ensuring that the external storage
	 * is mounted and the specified track is not a live stream.
	 * 
	 * @param index The position of the AudioItem in the playlist.
	 * 
	 * @param type The ringtone type.
	 */
	private void startSetRingtone(int index, int type) {

		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, telephony for ringtones; each failure shows a toast naming the sound type. The
		// type must be a RingtoneManager constant, since getSoundTypeName throws otherwise.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist
						.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selectedItem != null) {
					// check for a stream-only track
					if (selectedItem.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// disallow setting a ringtone on a device without telephony
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist's asset folder and the
					// type; its results come back as broadcasts handled by SetRingtoneReceiver.
					Intent t = new Intent(this, SetRingtoneService.class);
					t.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_ITEM", selectedItem);
					t.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_FOLDER",
							playlist.assetFolder);
					t.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_TYPE", type);
					startService(t);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Sets up an expand intent and starts it.
	 */
	private void expandPlaylist() {

		// Builds an empty playlist with the stored shuffle and repeat modes and hands it to the
		// manager's static slot before sending EXPAND with the track resource arrays, the save
		// file name and the save flag. The result returns as a PLAYLIST_EXPANDED or ERROR
		// broadcast, both of which hide the progress shown here.
		Intent i = new Intent(
				"com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio452762_PlaylistManager.class);

		// Get the current playlist parameters to pass to the new playlist object
		Playlist.PlaylistMode mode = getShuffleMode();
		Playlist.RepeatMode repeat = getRepeatMode();

		// Create a new Playlist object with the current playlist mode and repeat mode
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio452762/playlist_879258_781143_452762";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playlistMode = mode;
		builder.repeatMode = repeat;
		builder.ownerClassName = getClass().getName();

		// Hand the playlist to the manager for the expand
		Audio452762_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio452762_track_files);
		i.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio452762_track_titles);
		i.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio452762_track_descriptions);
		i.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio452762_track_types);

		// Set the filename used to save the expanded playlist
		i.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME",
				"Audio452762_playlist.json");
		i.putExtra(
				"com.JalsaVo.Fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshProgress();
	}

	/*
	 * Refreshes the list adapter with a new set of data.
	 */
	private void refreshAdapter() {

		// Set up new adapter
		if (recyclerView == null) {
			// Creates the adapter on the first call and only swaps its playlist later, then
			// scrolls to the row stored by savePlaybackState.
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio452762);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter tempAdapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (tempAdapter != null) {
				tempAdapter.setPlaylist(playlist);
			}
		}

		// Attempt to snap the file list to the previous top item
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int topIdx = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(topIdx);
			}
		}

		// If autoplay has been set, play the specified track
		if (playlist != null
				&& audioService != null) {
			// && binds tighter than ||, so autoplay starts when the service is stopped, or paused
			// on a different playlist. Example: paused on this playlist means no autoplay, and
			// that paused state is kept. autoPlayTrack is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean hasPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !hasPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean hasPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused()
						&& !hasPlaylist) {
					playTrack(0);
				}
			} else {
				// Without any autoplay request the method returns here, so the final
				// autoPlayPending reset only follows one of the autoplay branches.
				return;
			}
			autoPlayPending = false;
		}
	}

	/*
	 * Updates the UI items related to playing the service content.
	 */
	private void updatePlaybackUi() {

		// The seek bar is looked up on every call. When the service holds this playlist the
		// controls show its position, duration and title; otherwise everything is reset to "no
		// track" and the list is redrawn to drop its playing marks.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
					&& isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// Set text for item that is playing
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set the current time and progress bar current position
					int currentPosition = audioService.getCurrentPosition();
					String currentPositionText;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentPositionText = TimeFormatter
								.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentPositionText = "0:00";
					}
					setCurrentTimeText(currentPositionText);

					// Set the total time
					int duration = audioService.getDuration();
					String durationText;
					if (duration != -1) {
						durationText = TimeFormatter.format(duration);
					} else {
						durationText = "0:00";
					}
					setTotalTimeText(durationText);

					// Start the update ticker while playing
					if (audioService.isPlaying()) {
						// Starts the progressRunnable loop, which keeps reposting itself only
						// while the service plays.
						seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_INTERVAL_MS);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Register the event listener for seek bar
				seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							/*
							 * Called when the position within the seek bar changes.
							 */
							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {

								if (fromUser && audioService != null) {
									if (isServicePlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter
											.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

								// Ignore at this point
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {

								// Ignore at this point
							}
						});

				// Set the playback button visibility
				updatePlayPauseButtons(audioService.isPlaying());
			} else {

				// Not playing or service not bound
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				resetTimeVisibility();

				// Clear all visual indicators of playing
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*
	 * Shows the specified text as the current track title.
	 * 
	 * @param text The text to show.
	 */
	private void setTrackTitle(String text) {

		// statusText is recorded even when the view is not found, so later comparisons and the
		// saved state still see the latest title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/*
	 * Applies the accent color to the player controls.
	 * 
	 * @param color The accent color, or -1 to take it from the toolbar theme.
	 */
	private void applyTheme(int color) {

		// With -1 the accent becomes the primary text color of the toolbar theme; if there is no
		// such theme the accent keeps its previous value. tintColor is then the theme's secondary
		// text color derived from the accent, used for the shuffle and repeat icons, while play,
		// pause, prev, next and the texts use the accent.
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The view lookups below follow super.onCreate directly, so the layout from
		// setContentView() must already be in place.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio452762_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with its own id from the layout instead of overriding
			// it.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton temp = (ImageButton) findViewById(R.id.prev);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.next);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = (ImageButton) findViewById(R.id.indicator_repeat);
		if (temp != null) {
			temp.setOnClickListener(this);
		}

		// Set the view and layout
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		boolean isRotating = false;

		// Restores the dialog texts, flags and title; isRotating becomes true when a track info
		// fetch was pending, which later stops the one-day playlist age from being used.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				isRotating = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWanted = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a recreated activity does not
		// restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent; the flags are
		// recomputed for a fresh start and the playlist arrives later through
		// PlaylistManagerReceiver.
		if (!Audio452762_PlaylistManager.isLoadingOrExpanding(this)) {

			// Setup for creating the new list
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio452762_track_types,
					R.array.Audio452762_track_files);
			if (playlistExpandable) {

				// Allows refresh
				refreshNeeded = true;

				// Maximum age of the playlist in milliseconds: one day on first start
				long maxPlaylistAge = (!showingTrackInfo && !isRotating) ? DateUtils.DAY_IN_MILLIS
						: 0;

				// Request asynchronous refresh
				loadPlaylist(maxPlaylistAge);

			} else {

				// Generate playlist without refresh
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes, so the adapter can be filled at once.
				builder.playlistId = "Audio452762/playlist_879258_781143_452762";
				builder = builder
						.fromResources(this,
								R.array.Audio452762_track_files,
								R.array.Audio452762_track_titles,
								R.array.Audio452762_track_descriptions,
								R.array.Audio452762_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				// Create the playlist that will be used for caching and playback
				playlist = builder.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio452762_track_types,
						R.array.Audio452762_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio452762_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Determine the rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// An initial theme from the toolbar theme; onToolbarSwatchReady later applies the actual
		// swatch colors.
		applyTheme(-1);
	}

	/* The display rotation. */
	private int rotation = -1;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Flags that the instance is being retained across a configuration change.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/*
	 * Handles the response to the runtime permission request for
	 * WRITE_EXTERNAL_STORAGE.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// Request codes 1 to 3 are the sound types that setSoundWithPermission passes as request
		// codes; a grant maps them to the RingtoneManager types. A denial does nothing, and the
		// pending selection is cleared in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/*
	 * Handles the return from the write settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code requestWriteSettingsThenSet uses for the system settings screen.
		// The result code is ignored; the grant is checked again and, if present, the pending
		// selection continues to the storage permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {

		if (view == null) {
			return;
		}
		int id = view.getId();
		// Plays the playlist's current index, or 0 without a playlist, after handing the activity
		// playlist to the service.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent playItem = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playItem.putExtra("com.JalsaVo.Fullalbum.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playItem.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);
				startService(playItem);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist, previous and next go to it; otherwise only the
			// activity playlist's index moves and the list is redrawn to show it.
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isServicePlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Tapping the shuffle icon toggles between the two modes, and the repeat icon cycles
			// OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/*
	 * Create an options menu for the Activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the Share menu item if enabled
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show the Refresh menu item if we need it
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/*
	 * Prepares the options menu. Sets the checked modes for shuffle and repeat.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Restore the shuffle mode
		MenuItem group = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu is shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
		if (group != null) {
			SubMenu shuffleMenu = group.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				MenuItem item = shuffleMenu
						.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Restore the repeat mode
		group = menu.findItem(R.id.repeat_mode);
		if (group != null) {
			SubMenu repeatMenu = group.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int cmdId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF: // already set
				default:
					break;
				case ONE_TRACK:
					cmdId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					cmdId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = repeatMenu.findItem(cmdId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * Handles options menu item clicks.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;
		switch (item.getItemId()) {
		// The shuffle entries change the mode but report unhandled, so the base class also
		// receives them; the repeat entries act only with a playlist, otherwise the base class
		// gets them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		case R.id.refresh:
			// The scroll position and playback state are saved before the expand, so
			// refreshAdapter can restore the list position when the new playlist arrives.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopItem = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopItem);
			}
			handled = true;
			break;

		case R.id.share:
			String listeningText = "";
			// Prefers the service's now-playing text when a track is loaded, ignoring the no_track
			// placeholder and appending the URI when the item includes one; otherwise it describes
			// the playlist's current item, and as a last resort the app link.
			if (audioService != null
					&& audioService.isTrackLoaded()) {
				String titleText = audioService.getNowPlayingText();
				if (titleText != null
						&& titleText.length() > 0
						&& !titleText.equals(getString(R.string.no_track))) {

					listeningText = getString(R.string.listening_to, titleText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null
						&& currentItem.includesUrl()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningText = getListeningText(playlist
						.getCurrentItem());
			}

			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to,
						AppInfo.getAppLink(this, appId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(intent);

			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/* Refresh action on action bar. */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	/*
	 * Creates the dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		ProgressDialog pd;
		// Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while
		// info is fetched.
		switch (id) {
		case 2:
			// Allocate the track info view
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);

			// Create the alert dialog
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// OK and cancel both clear the flag so a recreation does not
									// reopen the dialog.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			// Create a progress dialog
			pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface d) {

					// Cancelling the progress dialog stops the running fetch and removes the
					// dialog, so the next request creates a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/*
	 * Updates the content of the specified dialog before it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Fills the track info view; each of the artist, album, year, shoutcast and description
		// sections is shown only when its text is non-empty and hidden together with its heading
		// and line otherwise.
		if (id == 2) {

			// Update text and formatting in the dialog as needed
			if (showingTrackInfo
					&& trackInfoView != null) {

				// Set the title text
				TextView trackInfoText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (trackInfoText != null) {
					String messageText;
					// A missing or empty title is shown as the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						messageText = trackInfoTitle;
					} else {
						messageText = getString(R.string.track_has_no_title);
					}
					trackInfoText.setText(messageText);
				}

				// Set the Artist prompt and text, if it exists
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView subTitle = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (subTitle != null) {
						subTitle.setText(trackInfoArtist);
						subTitle.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (subTitle != null) {
						subTitle.setVisibility(View.GONE);
					}
				}

				// Set the Album prompt and text, if it exists
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				subTitle = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (subTitle != null) {
						subTitle.setText(trackInfoAlbum);
						subTitle.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (subTitle != null) {
						subTitle.setVisibility(View.GONE);
					}
				}

				// Set the Year prompt and text, if it exists
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				subTitle = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (subTitle != null) {
						subTitle.setText(trackInfoYear);
						subTitle.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (subTitle != null) {
						subTitle.setVisibility(View.GONE);
					}
				}

				// Set the Shoutcast prompt and text, if it exists
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				subTitle = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (subTitle != null) {
						subTitle.setText(trackInfoShoutcast);
						subTitle.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (subTitle != null) {
						subTitle.setVisibility(View.GONE);
					}
				}

				// Show the body text and restore its scroll position
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				subTitle = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (subTitle != null) {
						subTitle.setText(trackInfoDescription);
						subTitle.setVisibility(View.VISIBLE);

						// Restore this scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; scrolling before layout would leave the view at the top.
							scrollView.post(new Runnable() {

								@Override
								public void run() {

									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (subTitle != null) {
						subTitle.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch their status page unless the URI equals lastBadHtml, which
				// goes straight to empty info; other items use a metadata listener with an artwork
				// task for assets or a stream info task for URIs.
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						Audio452762StatusPageListener listener = new Audio452762StatusPageListener(this, item);
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo.none());
					}
				} else {
					pendingTrackItem = item;
					Audio452762MetadataListener listener = new Audio452762MetadataListener(this, item);

					if (item.isAsset()) {
						ArtworkLoadTask task = new ArtworkLoadTask(listener);
						trackInfoTask = task;

						try {

							// Get the asset file inside the playlist folder
							String fileName = item.uri;
							String folderName = playlist != null ? playlist.assetFolder : null;
							// The asset path prefixes the playlist's asset folder when it is
							// non-empty. Example: folder "audio" and URI "a.mp3" give
							// "audio/a.mp3"; an empty folder gives "a.mp3".
							String assetFile = folderName != null
									&& !"".equals(folderName) ? folderName + "/"
									+ fileName : fileName;

							AssetFileDescriptor assetFileDescriptor = getAssets()
									.openFd(assetFile);

							task.execute(new AssetFileDescriptor[] { assetFileDescriptor });

						} catch (IOException e) {
							e.printStackTrace();

							// When the asset cannot be opened the fetch state is cleared and the
							// item's own info is posted instead, so the progress dialog does not
							// wait forever.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio452762ShowItemInfo(this, item));
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item the error display is posted to the UI thread.
				if (handler != null) {
					handler.post(new Audio452762ShowInfoError(this));
				}
			}
		}
	}

	private boolean isNewHtml(String url) {
		// A null URL counts as not new.
		return url != null && ! url.equals(lastBadHtml);
	}

	/**
	 * Asks the user to allow writing system settings, then sets the sound.
	 * 
	 * @param type
	 *            The sound type.
	 * @param index
	 *            The position of the AudioItem in the playlist.
	 */
	private void requestWriteSettingsThenSet(int type, int index) {

		// Save the selections for after permission grant
		pendingRequestCode = type;
		// Stores the selection, then asks for confirmation; OK opens the system write-settings
		// screen for this package with request code 50, handled in onActivityResult, while Cancel
		// or dismissal clears the selection.
		pendingTrackIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.JalsaVo.Fullalbum"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface d) {

						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/*
	 * Sets the specified sound after ensuring that the storage permission has
	 * been granted, requesting it otherwise.
	 * 
	 * @param type The sound type.
	 * 
	 * @param index The position of the AudioItem in the playlist.
	 */
	private void setSoundWithPermission(int type, int index) {

		// Save the selections for after permission grant
		pendingRequestCode = type;
		// Stores the selection first. Without storage permission, either a rationale dialog asks
		// before requesting it or it is requested directly; the sound type doubles as the request
		// code so onRequestPermissionsResult can map it back. With permission the type is mapped
		// to a RingtoneManager constant and the selection cleared.
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show dialog asking for permission approval
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio452762.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface d) {

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// Request permission
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			return;
		}

		// Permission has already been granted
		switch (type) {
		case 1: // ringtone
			startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2: // notification
			startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3: // alarm sound
			startSetRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/*
	 * Gets the localized string for the sound type.
	 * 
	 * @param type The int code for the ringtone type.
	 * 
	 * @return The String which corresponds to this type.
	 */
	private String getSoundTypeName(int type) {

		int stringId;
		// Maps RingtoneManager types to their display strings and throws IllegalArgumentException
		// for any other value.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist
		if (playlistExpandable
				&& !Audio452762_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling the cache task stops its loop at the next item, since it checks isCancelled
		// between items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling the views forces a fresh lookup after restart; a null seekBar also ends the
		// progressRunnable loop at its next run.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/*
	 * Loads the playlist asynchronously.
	 * 
	 * @param maxPlaylistAge The maximum age of the playlist before an update is
	 * initiated.
	 */
	private void loadPlaylist(long maxPlaylistAge) {

		// Asks the manager to load the saved playlist file if it is no older than the given age;
		// the receiver adopts a PLAYLIST_LOADED result and answers PLAYLIST_NOT_LOADED by
		// expanding.
		Intent req = new Intent(
				"com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.action.LOAD", null,
				this, Audio452762_PlaylistManager.class);
		req.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME",
				"Audio452762_playlist.json");
		req.putExtra(
				"com.JalsaVo.Fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAge);
		startService(req);
	}

	/*
	 * Saves the playlist to a file.
	 */
	private void savePlaylist() {

		Intent req = new Intent(
				"com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.action.SAVE", null,
				this, Audio452762_PlaylistManager.class);
		req.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME",
				"Audio452762_playlist.json");
		// The playlist travels through the manager's static slot, not the intent, so it must be
		// set before the SAVE request is started.
		Audio452762_PlaylistManager.setCurrentPlaylist(playlist);
		startService(req);
	}

	/*
	 * Hands the new playlist to the service, keeping the current track when the
	 * service is playing the same content.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {

		// If the service playlist is another object with the same content, the now-playing
		// position is carried into the new playlist: the service's current index when its item
		// equals the item being played, otherwise a search by item and then by URI. Example:
		// service at index 3 with a matching item sets index 3 on the new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureLoaded();
				// isSameAs compares with the activity's playlist field, which both callers have
				// already set to newPlaylist.
				if (!svcPlaylist.isSameAs(playlist)) {

					// Only continue when the content is the same
					if (!svcPlaylist.matches(newPlaylist)) {
						// When the content differs the service keeps its own playlist and nothing
						// is handed over.
						return;
					}

					// Determine the currently-playing item
					int newIndex = svcPlaylist.getCurrentIndex();
					if (newIndex == -1
							|| !AudioItem.areEqual(
									svcPlaylist.getItem(newIndex),
									audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							// Try first by item, then by URL
							newIndex = newPlaylist.indexOf(nowPlaying);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(nowPlaying.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Save the current play status
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/*
	 * Responds to process changes for the playlist load, save, and expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed before the field is replaced: true when the service exists and has no
				// playlist or one matching the old activity playlist. Example: no service gives
				// false; a service without a playlist gives true.
				boolean matched = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio452762_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new playlist takes the stored repeat and shuffle modes before it is
					// synced, shown and saved, so a load does not reset the user's choices.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateIndicators();
					savePlaylist();

					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Sync up the player controls
					updatePlaybackUi();
					// A service paused on this playlist starts the time blink, since no
					// STATE_CHANGED arrives for a state that already holds.
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed or stale load falls back to expanding from the resources.
				expandPlaylist();
			} else if ("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// The expand result is handled like a load but is not saved here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean matched = !(audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio452762_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateIndicators();

					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Hide the refresh action progress
				hideRefreshProgress();
			} else if ("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do at this point
			} else if ("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status must name a PlaylistStatus constant, since valueOf throws for any
				// other text; only an expand error needs the progress hidden.
				String error = intent
						.getStringExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/* Receives broadcasts from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/* The number of milliseconds per progress indicator update interval. */
	private static final long PROGRESS_UPDATE_INTERVAL_MS = 1000;

	/*
	 * Turns the time visibility on and off while playback is paused.
	 */
	private Blinker progressTicker = new Blinker(new Runnable() {

		// Each tick flips the time text's visibility; timeBlinkOn starts false, so the first tick
		// hides it.
		@Override
		public void run() {

			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/* Handler used to post track info updates to the UI thread. */
	private final Handler handler = new Handler();

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// onSaveInstanceState runs before onDestroy, so the pending fetch item is stored before
		// onDestroy clears it. The dialog's scroll position is read live only while it is showing;
		// all keys must match those read in onCreate.
		int curTrackDialogScroll;
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the track info dialog
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					curTrackDialogScroll = view.getScrollY();
					trackInfoScrollY = curTrackDialogScroll;
					outState.putInt("TrackInfoScrollY", curTrackDialogScroll);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the progress bar and refresh action flags
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Binds to the playback service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// The player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.JalsaVo.Fullalbum.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to service state change events
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, matching the
			// unregister-and-null pairs in onStop.
			IntentFilter intentFilter = new IntentFilter(
					"com.JalsaVo.Fullalbum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.JalsaVo.Fullalbum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}

		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
		// Runs with whatever service reference is held; onServiceConnected refreshes the controls
		// again once the binding completes.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {

		super.onRestart();
		// For manager-backed playlists an expanded status starts another expand, and a saved
		// status reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio452762_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/* Receives the results of the ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Both results are accepted with no further UI reaction.
			if ("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.JalsaVo.Fullalbum.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	/* Receives play changes from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore anything but the current playlist
			if (!isServicePlayingPlaylist()) {
				return;
			}

			if ("com.JalsaVo.Fullalbum.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent
						.getStringExtra("com.JalsaVo.Fullalbum.extra.STATE");
				intent.getIntExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for anything
				// else. Playing refreshes the full UI, Paused starts the blink, Stopped resets
				// progress and blanks a real title, Preparing shows the service's text with the
				// pause button.
				switch (AudioService.PlaybackState
						.valueOf(stateString)) {

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetTimeVisibility();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startTimeBlink();
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					resetTimeVisibility();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetTimeVisibility();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}
				// Every state change redraws the list so row indicators follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.JalsaVo.Fullalbum.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.JalsaVo.Fullalbum.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter
							.format(seekPosition));
				}
			} else if ("com.JalsaVo.Fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.JalsaVo.Fullalbum.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; when the service is stopped and a real title is
				// shown, the title is blanked instead of replaced.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.JalsaVo.Fullalbum.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.JalsaVo.Fullalbum.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.JalsaVo.Fullalbum.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// A reported error replaces the track title.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/*
	 * Background task that sets cache states.
	 */
	final class CacheSyncTask extends
			AsyncTask {

		/* Activity that owns this task. */
		Audio452762 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Reconciles each cache record of the playlist with the file on disk and the network
			// policy, and returns true when a change needs the list redrawn. The activity field
			// must be set before the task runs; the loops stop early once the task is cancelled.
			Playlist currentPlaylist = activity.playlist;
			boolean needRefresh = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {

				boolean cacheAllowed = NetworkPolicy.isCacheAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = activePlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matchesCurrent = item.isSameTrack(currentItem);

							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem ci = activity.audioCacheService
										.getCacheItem(uri);
								// A download flag is cleared when caching is not allowed or the
								// cached file is gone; a DOWNLOADED record without the flag gets
								// it set if the file is usable, otherwise it falls back to NONE.
								if (ci.downloadFlag) {
									if (!(cacheAllowed && activity.isCachedFileAvailable(ci.fileName))) {
										activity.audioCacheService
												.setDownloadFlag(uri, false);
										needRefresh = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheAllowed && activity.isCachedFileAvailable(ci.fileName)) {
										activity.audioCacheService
												.setDownloadFlag(uri, true);
									} else {
										activity.audioCacheService
												.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}

								// Start queued downloads or stop stale playing states
								CacheItem.CacheState cs = ci.state;
								// Queued items start downloading when downloads are allowed; items
								// marked PLAYING or STREAMING that are not the service's current
								// item are set to STOPPED.
								if (downloadAllowed
										&& cs == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.trackType.isLiveStream()) {
										activity.audioCacheService
												.download(item.uri);
									}
								} else if ((cs == CacheItem.CacheState.PLAYING
										|| cs == CacheItem.CacheState.STREAMING)
										&& (!activePlaylist || !matchesCurrent)) {
									activity.audioCacheService
											.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							// Set the state of the current item
							if (activePlaylist && matchesCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService
												.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService
												.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needRefresh = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
											.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a service only the download flag and DOWNLOADED state are
					// reconciled; unchanged records are skipped with continue so needRefresh stays
					// false for them.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isLoaded(uri)) {
								CacheItem ci = activity.audioCacheService
										.getCacheItem(uri);
								if (ci.downloadFlag) {
									if (cacheAllowed && activity.isCachedFileAvailable(ci.fileName)) {
										continue;
									}
									activity.audioCacheService
											.setDownloadFlag(uri, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed && activity.isCachedFileAvailable(ci.fileName)) {
										activity.audioCacheService
												.setDownloadFlag(uri, true);
									} else {
										activity.audioCacheService
												.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			}
			return needRefresh;
		}

		@Override
		protected final void onCancelled() {
			// Do nothing
		}

		@Override
		protected final void onPostExecute(Object result) {

			// Redraws the list only when the task was not cancelled and something changed.
			Boolean needRefresh = (Boolean) result;
			if (!isCancelled() && needRefresh
					&& activity.recyclerView != null) {

				// Refresh the list adapter to show the new states
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/* The playerType for the current context. */
	private PlayerType playerType = PlayerType.STREAM;

	/* Current context toast. */
	private Toast toast = null;

	/* Connection to the playback service. */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			// The binder holds the service in a reference; after storing it the controls are
			// refreshed and a paused service on this playlist starts the blink.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Attach the controls to the audio player
			updatePlaybackUi();

			if (audioService != null && isServicePlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null
					&& audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks receives the activity playlist; a service with matching
				// content lends its own playlist object, which the activity and adapter then share
				// so the current index stays in step.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0) {

					// If there is no playlist in the service yet, load the
					// activity playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If autoplay has been set, play the specified track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/* Connection to the audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {

			// The cache service is pointed at the shared cache file and then merges this
			// activity's own cache file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio452762_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {

			// Clear the bound state and the cache session
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio452762_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Gets whether to adjust the status bar and toolbar colors.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets the content view layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Customizes the player controls based on the toolbar colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

		// -1 means no primary color, leaving the controls background unchanged; the accent goes to
		// applyTheme, where -1 likewise means derive it from the toolbar theme.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Save the playback state to preferences
		this.savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Cancels the track info task and releases the service.
	 */
	@Override
	protected void onDestroy() {

		// Cancels a running fetch and drops the pending item; the saved instance state already
		// holds it, so a recreated activity can still resume the request.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	private boolean hasTelephony() {

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {

		// Before Android M writing system settings needed no runtime grant, so the check always
		// passes there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
}
