/*
 * Shows an audio playlist in a list with a playback control bar, and drives a bound AudioService
 * by sending it intents while it reflects the service's state from local broadcasts. onCreate
 * either builds an in-memory playlist from resource arrays or asks the Audio452772_PlaylistManager
 * service to load or expand a saved one; the result arrives through PlaylistManagerReceiver, is
 * handed to the service and then shown. Shuffle and repeat modes live in a named preferences file
 * and are copied onto both the activity's playlist and the service's playlist. Long-pressing a row
 * offers track info dialogs, setting a ringtone, notification or alarm sound behind write-settings
 * and storage permission checks, sharing, and cache download or delete actions. onStart binds the
 * service and registers three receivers, and onStop undoes both and saves an expandable playlist
 * when the manager is idle.
 */
package com.JalsaVo.Fullalbum;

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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the adapter's row-click and context-menu callbacks, so PlaylistAdapter rows send taps
 * to onItemClick and long presses to onCreateContextMenu(ContextMenu, int); refreshList passes
 * this activity three times to the adapter for these roles.
 */
public class Audio452772 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{
	/**
	 * Found and set up in onCreate without a null check, so the layout must contain R.id.recycler;
	 * many methods later call recyclerView.getAdapter() directly.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used by savePlaybackState to record the first fully visible row and by refreshList to scroll
	 * back to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Set to true when the framework asks for a non-configuration instance and set back to false
	 * in onPause.
	 */
	private boolean configChangeRetained;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true when the playlist comes
	 * from the manager, and saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Held only while needRefreshAction is true; set to null when the refresh item is removed, so
	 * updateRefreshItem and hideRefreshProgress skip it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress that arrived before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean refreshProgressWhenReady;

	private static boolean sessionActive = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();

	/**
	 * True when the track resources must be expanded by the playlist manager; it picks between the
	 * manager path and an in-memory playlist in onCreate, and gates saving in onStop and reloading
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The list the screen shows; onServiceConnected may replace it with the service's own
	 * instance, and the manager broadcasts replace it with a newly loaded or expanded one.
	 */
	private Playlist playlist;

	/**
	 * -1 means the id has not been looked up yet; onCreate fetches it once and the share actions
	 * use it to build the app link.
	 */
	int appId = -1;

	private static final String EVENT_PREFIX = "Audio";

	/**
	 * The stored value is the enum constant's name, which getShuffleMode turns back with valueOf;
	 * the key text differs from the constant's name.
	 */
	private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * POSITION, PLAYER_STATE and CURRENT_TRACK are keys in the activity-private getPreferences
	 * file, not in the named file from getPrefs.
	 */
	private static final String POSITION = "listIndex";

	private static final String PLAYER_STATE = "playerState";

	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * File name handed to the playlist manager for loading, saving and expanding, and for the
	 * pending load intent built for downloads.
	 */
	private static final String PLAYLIST_FILENAME = "Audio452772_playlist.json";

	/**
	 * Both cache file names are passed to the cache service as soon as cacheConnection connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String MERGE_FILENAME = "Audio452772_cache.dat";

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * pendingRequestCode and pendingTrackIndex carry a set-as-ringtone request across the
	 * permission dialogs and the system settings screen; -1 means nothing is pending, and the two
	 * are always cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * These codes serve both as permission request codes and as the selector for the ringtone type
	 * in checkPermissionAndSetAs and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * autoPlayTrack comes from the launch intent and is consumed once, by refreshList or by
	 * onServiceConnected, whichever runs with both the playlist and the service present.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * serviceBound is set when the connection arrives and serviceBinding when a bind has been
	 * requested; onStart checks both so it never asks for a second binding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Filled in by cacheConnection; while audioCacheService is null, the cache actions fall back
	 * to starting AudioCacheService with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private CacheListener cacheSession;

	private LocalBroadcastManager localBroadcastManager;

	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Both colours start from the same constant and are replaced by applyThemeColors before the
	 * controls are tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	private int controlsBackgroundColor;

	/**
	 * Last text put into the title area; saved and restored with the instance state, and compared
	 * with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * Flipped by each run of the blinker's task, so it says which visibility the next run will
	 * apply.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each run flips the elapsed-time view between visible and invisible, so repeated runs make it
	 * blink while playback is paused; stopBlinking leaves it visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() 
	{
		public void run() 
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override protected boolean isDetailActivity() { return false; }

	@Override protected void setContentView() { setContentView(R.layout.audio_main); }
	
	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected boolean getHandleCustomWindowColor() { return false; } 
	
	/**
	 * Reachability of the parent screen is decided by the shared checker for the "material" style.
	 */
	@Override protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }
	
	@Override protected String getActivityTypeForAnalytics() { return EVENT_PREFIX; }
	
	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio452772_activity_title); }

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes); 
	}

	/**
	 * Builds the event name from the prefix: "Audio" lowercased is "audio", giving "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return EVENT_PREFIX.toLowerCase() + "_event";
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private file that savePlaybackState writes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.JalsaVo.Fullalbum.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when nothing is stored.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode shuffleMode = null;

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			String value = preferences.getString(
							SHUFFLE_MODE,Playlist.PlaylistMode.SEQUENTIAL.name());

			shuffleMode = Playlist.PlaylistMode.valueOf(value);
		}

		// valueOf either returns a constant or throws for an unknown name, so this fallback chain
		// is reached only when getPrefs returns null; it then tries the activity's playlist, the
		// service, and finally SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.playlistMode;
			else if (audioService != null)
				shuffleMode = audioService.getPlaylistMode();
			else
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode, for the repeat mode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			String value = preferences.getString(
							REPEAT_MODE, Playlist.RepeatMode.OFF.name());

			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		// Reached only when getPrefs returns null; it tries the activity's playlist, then the
		// service, then OFF.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	@Override public void onBackPressed() 
	{
		super.onBackPressed();
	}

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Saves the track-info dialog state and the refresh flags so onCreate can reopen the dialog or
	 * restart a pending fetch after the activity is recreated.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);

		// A non-null gettingTrackInfo means a metadata fetch was running; onCreate treats it as a
		// reason to show track info again.
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);

		savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing;
		// onPrepareDialog scrolls back to it.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, refreshProgressWhenReady);

		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT, statusText);
    }

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override protected void onPause() 
	{
		super.onPause();

		savePlaybackState();

		configChangeRetained = false;
    }

	@Override protected void onResume()
    {
		super.onResume();
    }

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		configChangeRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sets up the content ad in the same container that onCreate uses.
	 */
	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		
		AdHelper.setupContentAd(this, contentAdLayout);
	}

	/**
	 * -1 for the background means no colour was supplied, so the controls bar keeps its
	 * background; a -1 controls colour is resolved from the theme inside applyThemeColors.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int controlsColor)
	{
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControls != null)
				musicControls.setBackgroundColor(controlsBackgroundColor);
		}

		applyThemeColors(controlsColor);
	}

	/**
	 * Keeps the share item pinned to the action bar or removes it, and keeps the refresh item only
	 * when the playlist comes from the manager.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) 
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A progress request made before this menu existed is applied now that refreshMenuItem
			// is known.
			if (refreshProgressWhenReady)
				updateRefreshItem();
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Checks the sub-menu entries that match the stored shuffle and repeat modes each time the
	 * menu is about to show.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the Shuffle menu to reflect the current state
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) 
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

			if (shuffleModeSubMenu != null)
			{
				MenuItem playlistModeItem = null;

				// Any mode other than SEQUENTIAL checks the "shuffle on" entry.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
					playlistModeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
				else
					playlistModeItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);

				if (playlistModeItem != null)
					playlistModeItem.setChecked(true);
			}
		}

		// Update the Repeat menu to reflect the current state
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) 
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

			if (repeatModeSubMenu != null)
			{
				// Starts at "off", so OFF and any unlisted mode leave that entry checked.
				int checkedItemId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem playlistRepeatItem = repeatModeSubMenu.findItem(checkedItemId);

				if (playlistRepeatItem != null)
					playlistRepeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Actions mark themselves handled; anything left unhandled goes to the base class.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		
		//Handle action buttons
		switch(item.getItemId()) 
		{
			// Saves the list position, then rebuilds the playlist from its resources through the
			// manager; expandPlaylist also starts the refresh progress.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			// Prefers the service's now-playing text when it has a track loaded, adding the track
			// URL when the item includes one; otherwise builds text from the playlist's current
			// item; with neither, shares a link to the app.
			case R.id.share:
				String text = "";
				String title;
				AudioItem audioItem;

				if (audioService != null && audioService.isTrackLoaded())
				{
					title = audioService.getNowPlayingText();

					// The no_track placeholder is not shared as a title.
					if (title != null && title.length() > 0 &&
								!title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}

					audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.includesUrl())
					{
						if (text.length() > 0)
							text += " ";

						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo
							.getAppLink(this, appId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;

				break;
			// Shows only a toast; the list is not scrolled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;

				break;
			// The shuffle entries leave handled false, so the base class also receives these items
			// after the mode is changed.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);

				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);

				break;
			// The repeat entries count as handled only when a playlist exists; otherwise the item
			// goes to the base class and nothing changes.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}

				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}

				break;
			// Sends the service its stop action through startService, targeting the service's own
			// class.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());

					startService(stopIntent);
				}

				handled = true;

				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Formats a share line as title followed by the present parts of album, artist and year in
	 * brackets. For example, title "Intro", album "A", no artist and year "2001" give "Intro (A,
	 * 2001)", plus a space and the URI when the item includes a URL, wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		boolean hasAlbum, hasArtist, hasYear;
		String name = "";

		if (item != null)
		{
			String trackName = item.title, album = item.album,
				artist = item.artist, year = item.year;

			if (trackName != null && trackName.length() > 0)
			{
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					trackName += " (";

					if (hasAlbum)
					{
						trackName += album;

						if (hasArtist)
							trackName += ", " + artist;

						if (hasYear)
							trackName += ", " + year;
					}
					else if (hasArtist)
					{
						trackName += artist;

						if (hasYear)
							trackName += ", " + year;
					}
					else if (hasYear)
					{
						trackName += year;
					}

					trackName += ")";
				}

				name = trackName;

				if (item.includesUrl())
				{
					if (name.length() > 0)
						name += " ";

					name += item.uri;
				}
			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
					name = item.uri;
			}
		}

		// An empty result is returned unwrapped, which the callers take as the cue to share the
		// app link instead.
		return name.length() > 0 ? getString(R.string.listening_to, name) : name;
	}

	/**
	 * Records the pending request, then asks the user to allow writing system settings; OK opens
	 * the system screen for this package, and cancel, back or any other button clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button) 
				{
					case DialogInterface.BUTTON_POSITIVE:
						// the permission is granted from the system settings screen

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.JalsaVo.Fullalbum"));
						// 50 is the request code that onActivityResult matches to resume the
						// pending request once the user returns.
						startActivityForResult(intent, 50);

						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;

						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialoginterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, onCancelListener);
	}

	/**
	 * Records the request, then makes sure the storage permission is granted before setting the
	 * sound. Without it, a rationale dialog or a direct permission request follows, and the answer
	 * arrives in onRequestPermissionsResult keyed by the same code; when it is already granted,
	 * the sound is set at once and the pending request is cleared.
	 */
	private void checkPermissionAndSetAs(final int requestCode, final int trackIndex)
	{
		int permissionWriteStorage;

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// check if this is granted
		permissionWriteStorage = ContextCompat.checkSelfPermission(this,
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShowRationale = ActivityCompat.
								shouldShowRequestPermissionRationale(this,
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldShowRationale)
			{
				// need to show a message

				String message = getString
						(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener =
								new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button) 
						{
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissionRequested = { android.Manifest
												.permission.WRITE_EXTERNAL_STORAGE };

								// The field set at the top of this method holds the same code as
								// the parameter.
								ActivityCompat.requestPermissions
											(Audio452772.this,
											permissionRequested,
											pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener =
								new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialoginterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, onCancelListener);
			}
			else
			{
				// don't need to show a message

				// requestCode is an app-defined value for this situation
				String[] permissionRequested = { android.Manifest
								.permission.WRITE_EXTERNAL_STORAGE };

				ActivityCompat.requestPermissions(this, permissionRequested,
										requestCode);
			}
		}
		else
		{
			// the permission has already been granted

			switch (requestCode)
			{
				case PERMISSION_SET_RINGTONE:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_SET_NOTIFICATION_SOUND:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_SET_ALARM_SOUND:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, 
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * These static helpers let code that holds an Audio452772 reference show a result or clear the
	 * pending-fetch markers on that instance.
	 */
	static void showTrackInfo(Audio452772 activity, AudioItem trackItem, TrackInfo trackInfo)
	{
		activity.showTrackInfo(trackItem, trackInfo);
	}

	static void resetTrackInfoScroll(Audio452772 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio452772 activity)
	{
		activity.gettingTrackInfoTask = null;
	}

	static void clearPendingTrackInfo(Audio452772 activity)
	{
		activity.gettingTrackInfo = null;
	}

	/**
	 * Clears the in-flight markers first, so a later save or recreate does not restart the fetch.
	 * The dialog work is posted to the handler because results may arrive off the main thread. It
	 * fills the dialog fields from the item and any stream info, then opens the track info dialog.
	 */
	private void showTrackInfo(AudioItem trackItem, TrackInfo trackInfo)
	{
		gettingTrackInfoTask = null;
		gettingTrackInfo = null;
		
		if (handler != null)
		{
			final AudioItem item = trackItem;
			final TrackInfo info = trackInfo;

			handler.post(new Runnable() 
			{
				public void run() 
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					// TrackInfo.none() is compared by identity; with no real info, only the item
					// title is shown and the status section stays empty.
					if (info != null && info != TrackInfo.none())
					{
						String separator =
							System.getProperty("line.separator");

						// With title "Radio" and stream title "Now", the dialog title becomes
						// "Radio", two line separators, then "Now".
						if (info.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + 
										separator + separator + 
										info.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// Builds the status section from the info's fields: online or offline,
						// current and unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast = 
							getString((info.status != 0) ? 
									R.string.metadata_status_online : 
									R.string.metadata_status_offline) +
							separator +
							getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) +
							separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) +
							separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) +
							separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewLastBadHtml(item.uri);
				}
							
			});
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone-capable device for the ringtone type. Only then is SetRingtoneService
	 * started with the item, the playlist's asset folder and the type; each failed check shows its
	 * own toast.
	 */
	private void setAsRingtoneType(int position, int ringtoneType)
	{
		AudioItem item;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						String typeName = getRingtoneTypeName(ringtoneType);

						String message = getString(
							R.string.unable_to_set_live_stream, typeName);

						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && 
									ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);

						i.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						i.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						this.startService(i);
					}
				}
				else
				{
					String message = getString(
						R.string.error_could_not_get_selected_item);

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeName = getRingtoneTypeName(ringtoneType);

			String message = getString(
				R.string.unable_to_set_no_external_storage, typeName);

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other type throws
	 * IllegalArgumentException, and callers pass only these three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * A controlsColor of -1 asks for the toolbar theme's primary text colour; when no toolbar
	 * theme is set, activeColor keeps its previous value. The playback buttons, title and times
	 * get the active colour, while the shuffle and repeat indicators start with the inactive one
	 * until their update methods retint them.
	 */
	private void applyThemeColors(int controlsColor)
	{
		if (controlsColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResId
					(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
				
				controlsColor = ThemeUtils.getPrimaryTextColor(themeContext);
				activeColor = controlsColor;
			}
		}
		else
		{
			activeColor = controlsColor;
		}

		// Without a toolbar theme, inactive falls back to the active colour; with one, the theme's
		// secondary text colour is derived from the active colour.
		inactiveColor = activeColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			Context themeContext = ThemeUtils.getThemedContext(this, themeResId);

			inactiveColor = ThemeUtils.getSecondaryTextColor(themeContext, activeColor);
		}

		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * SHUFFLE tints the current drawable with the active colour; every other mode restores the
	 * shuffle icon and tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton shuffleIndicator =
			(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
					
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));

					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, reshuffling it for SHUFFLE, and then to the
	 * service's playlist. It updates the indicator, stores the mode name and shows the optional
	 * toast.
	 */
	private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message)
	{
		Playlist audioServicePlaylist = null;

		if (playlist != null)
		{
			playlist.playlistMode = playlistMode;

			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();

		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.playlistMode = playlistMode;

			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
			{
				// The service's list is shuffled only when hasSameTracks says it differs from the
				// activity's list; when the activity has no list, it is always shuffled.
				boolean sameOrder = playlist != null &&
					audioServicePlaylist.hasSameTracks(playlist);

				if (!sameOrder)
					audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE, playlistMode.name());
				// commit writes at once, so a getShuffleMode call right after this sees the new
				// mode.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the active tint, with ONE_TRACK using the repeat-one icon; OFF
	 * and anything else show the plain icon tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));

					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service first, then on the activity's playlist, then updates the
	 * indicator, stores the mode name and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * One Toast is kept and reused, and showToast only updates its text before showing it again.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Dispatches the control-bar taps by view id; a null view is ignored.
	 */
	@Override public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			// Hands the activity's playlist to the service, resets its retry count and sends a
			// play intent for the current index, or 0 without a playlist, with player type 0.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent playIntent = new Intent(
						audioService.getPlayAction(), null, 
						this, audioService.getClass());

					int index = playlist != null ? playlist.getCurrentIndex() : 0;

					playIntent.putExtra(
						"com.JalsaVo.Fullalbum.extra.TRACK_INDEX", index);

					playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, 
						this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, 
						this, audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service is playing this playlist, the service moves to the previous
				// track; otherwise only the playlist cursor moves back and the rows redraw,
				// without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent previousIntent = new Intent(
						audioService.getPreviousAction(), null, 
						this, audioService.getClass());

					startService(previousIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
				
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				// Mirrors the previous button: the service advances when it plays this list;
				// otherwise the cursor moves forward as a manual advance.
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(
						audioService.getNextAction(), null, 
						this, audioService.getClass());

					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					String message = getString(R.string.error_no_playlist);
				
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					playlistMode = Playlist.PlaylistMode.SHUFFLE;
					setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
					setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
				// with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;

						String message = 
										getString(R.string.repeating_current_song);

						setRepeatMode(repeatMode, message);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;

						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;

						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id names the action, so
	 * onContextItemSelected can recover both. Invalid positions add nothing, and the ringtone
	 * entry appears only on phone-capable devices.
	 */
	@Override public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(position))
		{
			item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(MENU_GROUP_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 
							0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, 
							R.string.audio_context_menu_alarm_sound);
			}
		
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) 
	{
		// The item id carries the row position set in onCreateContextMenu.
		int position = item.getItemId();
		AudioItem audioItem;
		boolean handled = true;
		boolean trackSelection = false;
		
		if (position != -1) 
		{
			int groupId = item.getGroupId();

			switch(groupId) 
			{
				// gettingTrackInfo must be set before showDialog, because onPrepareDialog starts
				// the fetch for that item.
				case MENU_GROUP_TRACK_INFO: // track info
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							gettingTrackInfo = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}

					break;
				// On API 23 and later, writing system settings must be allowed first; only then is
				// the storage permission checked and the sound set.
				case MENU_GROUP_RINGTONE: // ringtone
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetAs(PERMISSION_SET_RINGTONE, position);
						else
							requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, position);
					}

					break;
				case MENU_GROUP_NOTIFICATION_SOUND: // set notification sound
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetAs(PERMISSION_SET_NOTIFICATION_SOUND, position);
						else
							requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION_SOUND, position);
					}

					break;
				case MENU_GROUP_ALARM_SOUND: // set alarm sound
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
							checkPermissionAndSetAs(PERMISSION_SET_ALARM_SOUND, position);
						else
							requestWriteSettingsPermission(PERMISSION_SET_ALARM_SOUND, position);
					}

					break;
				// Shares the row's description, or the app link when the item yields no text; a
				// missing item or playlist shows an error toast and nothing is sent.
				case MENU_GROUP_SHARE: // share
					if (shareEnabled)
					{
						String message = "";
						boolean hasItem = true;

						if (playlist != null)
						{
							audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								message = buildNowPlayingText(audioItem);

								if (message.length() == 0)
								{
									message = getString(
										R.string.listening_to, 
										AppInfo.getAppLink(this, appId));
								}
							}
							else
							{
								hasItem = false;

								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							hasItem = false;

							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						Intent sendIntent = null;

						if (hasItem)
						{
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}

					break;
				// Builds a play intent for this row that the cache service can fire once the
				// download finishes. It carries the playlist id, the manager's action prefix, the
				// title and a pending intent that reloads the saved playlist file first.
				case MENU_GROUP_DOWNLOAD: // download
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && 
										!audioItem.trackType.isLiveStream())
						{
							// Separate request codes from IdGenerator keep PendingIntents that
							// differ only in extras from matching, and so replacing, earlier ones.
							int requestCode = IdGenerator.nextId();

							Playlist currentPlaylist = playlist;

							String title = audioItem.title;

							Intent playIntent = new Intent("com.JalsaVo.Fullalbum.audio.action.PLAY", null, 
													this, AudioService.class);

							playIntent.putExtra("com.JalsaVo.Fullalbum.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}

							playIntent.putExtra(
								"com.JalsaVo.Fullalbum.extra.PLAYLIST_MANAGER_PREFIX",
								Audio452772_PlaylistManager.getActionPrefix()
							);

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.JalsaVo.Fullalbum.extra.TITLE", title);
							}

							Intent loadIntent = Audio452772_PlaylistManager.createLoadIntent(
									this, PLAYLIST_FILENAME);

							PendingIntent pendingPlaylistLoad = PendingIntent.getService(
										this, IdGenerator.nextId(), loadIntent, 0);

							playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYLIST_LOAD_INTENT", 
													pendingPlaylistLoad);

							PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);

							if (pendingIntent != null)
							{
								// A bound cache service starts the download directly; otherwise
								// the same request goes to AudioCacheService as a DOWNLOAD intent
								// with autoplay on.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(
										audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent i = new Intent("com.JalsaVo.Fullalbum.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);

									i.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", audioItem.uri);
									i.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", true);
									i.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY_INTENT", pendingIntent);

									this.startService(i);
								}

								trackSelection = true;
							}
							else
							{
								String message = getString(
									R.string.error_unable_to_start_audio_service);
								
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				// Same download path with autoplay off and no play intent.
				case MENU_GROUP_DOWNLOAD_NO_PLAY: // download without playing
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null && audioItem.isDownloadable() && 
										!audioItem.trackType.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent i = new Intent("com.JalsaVo.Fullalbum.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);

								i.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", false);

								this.startService(i);
							}
						}
					}

					break;
				case MENU_GROUP_CANCEL_DOWNLOAD: // cancel download
					// Cancelling works only through a bound cache service; there is no intent
					// fallback.
					if (playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}

					break;
				// Deletes the cached file for the row, directly or through a DELETE intent.
				case MENU_GROUP_DELETE: // delete
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent i = new Intent("com.JalsaVo.Fullalbum.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);

								i.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", audioItem.uri);

								this.startService(i);
							}
						}
					}

					break;
				case MENU_GROUP_PLAY: // play
				case MENU_GROUP_LIST_DOUBLE_TAP: // play on list double-tap
					playTrack(position);

					trackSelection = true;

					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case MENU_GROUP_PAUSE: // pause
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setStartPaused(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
													this, audioService.getClass());

							startService(pauseIntent);
						}
					}

					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setStartPaused(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, 
															this, audioService.getClass());

							startService(stopIntent);
						}
					}

					break;
				// On the row the service is playing, seeks to 0 and resets the saved progress; on
				// any other row, only the cache's saved progress is reset. The rows redraw when
				// either happened.
				case MENU_GROUP_BEGINNING:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;

						boolean directPlay = playlist.matches(audioService.getPlaylist()) &&
											playlist.isCurrentIndex(position);

						if (directPlay)
						{
							changed = true;

							audioService.retryCount = 0;
							audioService.setStartPaused(false);

							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						else if (audioCacheService != null)
						{
							changed = true;
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}

					break;
				default:
					handled = super.onContextItemSelected(item);

					break;
			}
		} 
		else 
		{
			handled = super.onContextItemSelected(item);
		}

		if (trackSelection)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return handled;
	}

	/**
	 * Looks up the seek bar again on each call, since onStop drops it. When the service plays this
	 * playlist, it enables the bar, sets its range to the track duration, and shows the position
	 * and total time, defaulting to "0:00" for -1. Otherwise it resets the bar, times, title and
	 * blinking.
	 */
	private void refreshPlayerUi()
	{
		String text = "";

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					int trackDuration = audioService.getDuration();
					seekBar.setMax(trackDuration);

					// The title is taken from the service only when no title view is cached yet or
					// the status is empty or the placeholder, so text set by the broadcasts is
					// kept.
					if (titleView == null || statusText == null || 
											statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();

					if (pos != -1)
					{
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTime(text);

					int totalTime = audioService.getDuration();
					text = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";

					setTotalTime(text);

					if (audioService.isPlaying())
					{
						// While playing, progressUpdater is scheduled one second later and keeps
						// reposting itself.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still plays this playlist; the
				// elapsed time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {}
		
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTime("0:00");

				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Stops the blinker and leaves the elapsed time visible, but only once the time view has been
	 * looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playback is running and the
	 * service plays this playlist.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean isVisible = false;
		
		if (isPlaying && isPlayingThisPlaylist())
			isVisible = true;

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (isVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, so it can be saved and restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The view is looked up on first use and then kept.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Wires up the controls and list, restores the saved state, then obtains a playlist: through
	 * the manager when the tracks are expandable, or directly from resources otherwise.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio452772_activity_title);

		View musicControls;

		// The stub is filled with the music_controls layout; NO_ID lets the inflated root keep the
		// id from its own layout.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			musicControls = musicControlsStub.inflate();

			if (musicControls == null) // layout was not populated into the ViewStub properly
				musicControlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = 
					(ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = 
					(ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) appId = AppInfo.getAppId(this);

		boolean showTrackInfoAutomatically = false;

		// A showing track-info dialog or a pending fetch sets showTrackInfoAutomatically, which
		// changes the load age below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

			if (showingTrackInfo)
				showTrackInfoAutomatically = true;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfo != null)
				showTrackInfoAutomatically = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);

			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Autoplay is read only on a fresh launch, so recreating the activity does not start a
		// track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, expandable tracks are loaded from the saved file, and
		// otherwise an in-memory playlist is built from the resource arrays.
		if (!Audio452772_PlaylistManager.isLoadingOrExpanding(this))
		{
			// no playlist exists

			playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio452772_track_types, R.array.Audio452772_track_files);

			if (playlistExpandable)
			{
				// prepare to expand the playlist
				needRefreshAction = true;

				long maxAgeMillis;

				if (!showingTrackInfo && !showTrackInfoAutomatically)
				{
					maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours
				}
				else
				{
					// While track info is being restored, 0 is passed as the maximum age instead
					// of a day.
					maxAgeMillis = 0;
				}

				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// create an in-memory playlist from the list of tracks we have in our resources

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same playlist id.
				builder.playlistId = "Audio452772/playlist_879258_781143_452772";
				builder = builder.fromResources(this, R.array.Audio452772_track_files,
										R.array.Audio452772_track_titles,
										R.array.Audio452772_track_descriptions,
										R.array.Audio452772_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			// The manager is busy: on a fresh start the flags are worked out again, and progress
			// is shown while it expands; the result arrives through the receiver registered in
			// onStart.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio452772_track_types, R.array.Audio452772_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio452772_PlaylistManager.isExpanding(this))
				updateRefreshItem();
		}

		// so that we can change the media volume

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.setupContentAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		// The current rotation is kept in displayRotation.
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColors use the toolbar theme's text colour.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs. The track info view is kept in a field so onPrepareDialog and
	 * onSaveInstanceState can reach it, and both OK and cancel clear showingTrackInfo; cancelling
	 * the progress dialog aborts the running fetch.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					
					// Set up the dialog buttons
					.setPositiveButton(android.R.string.ok, 
                       	new DialogInterface.OnClickListener()
                       	{
							public void onClick(DialogInterface dialog, int button)
							{
							   	showingTrackInfo = false;
                       		}
                   	})
				   	.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialogInterface)
                        {
							showingTrackInfo = false;
                       	}
					})
                	;
													
				dialog = builder.create();

				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialogInterface)
						{
							if (gettingTrackInfoTask != null)
							{
								gettingTrackInfoTask.cancel(true);
								gettingTrackInfoTask = null;

								gettingTrackInfo = null;

								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						}
					}
				);

				// The progress dialog is returned directly rather than through the shared return.
				return progressDialog;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog, fills each section and hides its heading, line and text when the value
	 * is empty. For the progress dialog, starts the fetch that matches the pending item.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleView != null)
				{
					String title = trackInfoTitle;

					// An empty or missing title shows the track_has_no_title string.
					if (title == null || title.length() <= 0)
						title = getString(R.string.track_has_no_title);

					titleView.setText(title);
				}

				View infoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View infoLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView infoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.VISIBLE);
					if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);

					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoArtist);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.GONE);
					if (infoLineView != null) infoLineView.setVisibility(View.GONE);
					if (infoTextView != null) infoTextView.setVisibility(View.GONE);
				}

				infoHeadingView = trackInfoView.findViewById(R.id.album_heading);
				infoLineView = trackInfoView.findViewById(R.id.album_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.VISIBLE);
					if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);

					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoAlbum);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.GONE);
					if (infoLineView != null) infoLineView.setVisibility(View.GONE);
					if (infoTextView != null) infoTextView.setVisibility(View.GONE);
				}

				infoHeadingView = trackInfoView.findViewById(R.id.year_heading);
				infoLineView = trackInfoView.findViewById(R.id.year_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.VISIBLE);
					if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);

					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoYear);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.GONE);
					if (infoLineView != null) infoLineView.setVisibility(View.GONE);
					if (infoTextView != null) infoTextView.setVisibility(View.GONE);
				}

				infoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				infoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.VISIBLE);
					if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);

					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoShoutcast);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.GONE);
					if (infoLineView != null) infoLineView.setVisibility(View.GONE);
					if (infoTextView != null) infoTextView.setVisibility(View.GONE);
				}

				infoHeadingView = trackInfoView.findViewById(R.id.description_heading);
				infoLineView = trackInfoView.findViewById(R.id.description_line);
				infoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.VISIBLE);
					if (infoLineView != null) infoLineView.setVisibility(View.VISIBLE);

					if (infoTextView != null)
					{
						infoTextView.setText(trackInfoDescription);
						infoTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// Posted so the saved scroll offset is applied after the text has been
							// laid out.
							scrollView.post(new Runnable() 
								{
								public void run() 
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (infoHeadingView != null) infoHeadingView.setVisibility(View.GONE);
					if (infoLineView != null) infoLineView.setVisibility(View.GONE);
					if (infoTextView != null) infoTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			// A live stream fetches its status page unless its URL equals lastBadHtml, in which
			// case empty info is shown at once. An asset reads its metadata from an asset file
			// descriptor, and any other track reads stream info from its URI.
			if (gettingTrackInfo != null)
			{
				if (gettingTrackInfo.trackType.isLiveStream())
				{
					if (isNewLastBadHtml(gettingTrackInfo.uri))
					{
						final AudioItem track = gettingTrackInfo;

						gettingTrackInfo = track;

						Audio452772StatusPageListener listener = new Audio452772StatusPageListener(this, track);

						HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
						gettingTrackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[] { track.uri });
					}
					else
					{
						showTrackInfo(gettingTrackInfo, TrackInfo.none());
					}
				}
				else
				{
					final AudioItem trackItem = gettingTrackInfo;

					gettingTrackInfo = trackItem;

					Audio452772MetadataListener listener = new Audio452772MetadataListener(this, trackItem);

					if (trackItem.isAsset())
					{
						ArtworkLoadTask artworkLoadTask = new ArtworkLoadTask(listener);
						gettingTrackInfoTask = artworkLoadTask;

						try
						{
							AssetManager assetManager = getAssets();

							String filename = trackItem.uri;
							// The playlist's asset folder prefixes the file name; folder "audio"
							// and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.assetFolder : null;

							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;

							artworkLoadTask.execute(new AssetFileDescriptor[] { assetManager.openFd(filename) });
						}
						catch (IOException ioex)
						{
							// When the asset cannot be opened, the markers are cleared and the
							// item's own info is shown instead.
							ioex.printStackTrace();

							gettingTrackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null)
								handler.post(new Audio452772ShowItemInfo(this, trackItem));
						}
					}
					else
					{
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						gettingTrackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
				}
			}
			else
			{
				// With no pending item, an error runnable is posted instead.
				if (handler != null)
					handler.post(new Audio452772ShowInfoError(this));
			}
		}
	}

	/**
	 * Reports true unless the telephony service says the phone type is NONE; without a
	 * TelephonyManager it also reports true.
	 */
	private boolean isPhoneCapable()
	{
		boolean phoneCapable = true;

		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null)
			phoneCapable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return phoneCapable;
	}

	/**
	 * Binds the audio service once, guarded by both binding flags, and registers the service,
	 * ringtone and playlist-manager receivers with the local broadcast manager, then refreshes the
	 * player UI.
	 */
	@Override protected void onStart()
    {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// Binding with this START intent and BIND_AUTO_CREATE creates the service if needed;
			// the connection arrives in playerConnection.
			Intent startIntent = new Intent("com.JalsaVo.Fullalbum.audio.action.START", null, this, 
												AudioService.class);

			startIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.JalsaVo.Fullalbum.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.JalsaVo.Fullalbum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		refreshPlayerUi();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, and unregisters every receiver. It drops the cached title and seek bar
	 * so they are looked up again, and hides refresh progress.
	 */
	@Override protected void onStop()
    {
		super.onStop();

		if (playlistExpandable && !Audio452772_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
			
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
			
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}
	
	/**
	 * Cancels any running metadata fetch and drops the service reference before the base class
	 * tears down.
	 */
	@Override protected void onDestroy() 
    {
		if (gettingTrackInfoTask != null)
		{
			gettingTrackInfoTask.cancel(true);
			gettingTrackInfoTask = null;
		}

		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
    }

	/**
	 * For a manager-backed playlist, re-expands when the manager's status is EXPANDED, or reloads
	 * the saved file when its status is SAVED, accepting a file up to a day old.
	 */
	@Override protected void onRestart() 
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();

			PlaylistStatus playlistStatus = 
							Audio452772_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override protected void onUserLeaveHint() 
	{
	}

	/**
	 * gettingTrackInfo is non-null while a metadata fetch is pending; lastBadHtml is volatile, so
	 * a write from any thread is seen by readers on other threads.
	 */
	AudioItem gettingTrackInfo;
	volatile String lastBadHtml;
	MetadataLoadTask gettingTrackInfoTask;

	/**
	 * The trackInfo fields hold the dialog's content; they are saved in the instance state and
	 * rendered by onPrepareDialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static final int DIALOG_GET_TRACK_INFO = 3;

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_NO_PLAY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_DELETE = 19;

	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

	/**
	 * True only for a non-null URL that differs from lastBadHtml.
	 */
	private boolean isNewLastBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Maps the cached name to a path through the cache service and checks that the file exists;
	 * false without a cache service or for an empty path.
	 */
	private boolean isCachedFileOnDisk(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Created with the activity, so posted work runs on the thread that built the activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Updates the seek bar and elapsed time from the service and reposts itself every second while
	 * playing; the chain ends once playback stops or the seek bar is dropped in onStop. A position
	 * of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService == null) return;

			int pos;

			if (seekBar != null)
			{
				pos = audioService.getCurrentPosition();

				if (pos != -1)
				{
					seekBar.setProgress(pos);

					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);

					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * Puts the playlist in the manager's static slot before sending the SAVE intent with the file
	 * name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.action.SAVE", null, this,
										Audio452772_PlaylistManager.class);

		saveIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio452772_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	/**
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver falls back to
	 * expanding when nothing was loaded.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.action.LOAD", null, this,
										Audio452772_PlaylistManager.class);

		loadIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(loadIntent);
	}

	/**
	 * Puts an empty playlist with the stored modes into the manager, passes the ids of the four
	 * resource arrays and the file name, asks it to save after expanding, and shows refresh
	 * progress.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.action.EXPAND", null,
										getApplicationContext(), Audio452772_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio452772/playlist_879258_781143_452772";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = getClass().getName();

		Audio452772_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio452772_track_files);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.TITLES_RES_ID",
							R.array.Audio452772_track_titles);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							R.array.Audio452772_track_descriptions);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							R.array.Audio452772_track_types);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		updateRefreshItem();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, and, with a playlist, its playback
	 * state name and current index, in the activity-private preferences.
	 */
	private void savePlaybackState() 
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt(POSITION, position);

					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shows progress on the refresh item when it exists; otherwise it defers the request until
	 * onCreateOptionsMenu finds the item.
	 */
	private void updateRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressWhenReady = false;
		}
		else
		{
			refreshProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the progress and clears any deferred request.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the new playlist, then
	 * scrolls to the saved row.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio452772);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// scroll to the saved list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			int position = preferences.getInt(POSITION, 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}

		// Autoplay needs both the playlist and the service; when the service is not bound yet,
		// onServiceConnected performs it instead.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameAsLast = playlist.matches(audioService.getPlaylist());

				// Playback starts when the service is stopped, or paused on a different playlist;
				// the requested track is consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsLast))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;

				boolean sameAsLast = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameAsLast))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Moves the playlist cursor, reads the item through the adapter and, when the service is
	 * present, hands it the playlist and sends a play intent for that index. titleView is dropped
	 * so the next refresh looks it up again.
	 */
	private void playTrack(int index)
	{
		AudioItem audioItem = null;

		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
			audioItem = adapter.getItem(index);

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				audioService.setStartPaused(false);

				Intent playIntent = new Intent(
					audioService.getPlayAction(), null, 
					this, audioService.getClass());

				playIntent.putExtra("com.JalsaVo.Fullalbum.extra.TRACK_INDEX", index);

				startService(playIntent);

				titleView = null;

				// When not bound, binding with the play intent triggers onServiceConnected, which
				// refreshes the UI; when bound, the UI is refreshed here.
				if (!serviceBound)
				{
					serviceBinding = true;

					bindService(playIntent, playerConnection, 
									BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist matches the activity's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	// hands the loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.ensureLoaded();

				// When the service holds a list other than the activity's old one, the handover
				// goes ahead only if that list matches the new one; otherwise it returns.
				if (!serviceList.isSameAs(playlist))
				{
					if (!serviceList.matches(newPlaylist))
						return;

					int index = serviceList.getCurrentIndex();
					AudioItem item = null;

					// The service's index is kept when its list holds the playing item there;
					// otherwise the playing item is searched in the new list, first as an item and
					// then by URI. For example, index -1 with the item's URI at row 2 of the new
					// list gives 2.
					if (index == -1 || !AudioItem.areEqual(
						serviceList.getItem(index), audioService.getCurrentItem()))
					{
						item = audioService.getCurrentItem();
						index = -1;

						if (item != null)
						{
							index = newPlaylist.indexOf(item);

							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
					}

					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// The new list takes over the service's playback state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Once connected, adopts the service's playlist when it matches the activity's, so both use
	 * one object; when the service has none or an empty one, the activity's list is handed to it
	 * instead. Pending autoplay then runs, and the indicators are updated.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist())
			{
				// A paused service restarts the blinking of the elapsed time.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// After this, mode changes made through the activity's playlist also reach
						// the service's list.
						playlist = servicePlaylist;

						audioService.retryCount = 0;
						audioService.setStartPaused(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection, tells the cache service which file is current and merges this screen's cache
	 * file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;

			audioCacheService = (AudioCacheService)binder.serviceRef.get();

			cacheBound = true;

			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.mergeCache(MERGE_FILENAME);
		}

		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;

			cacheSession = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
			}
			else if ("com.JalsaVo.Fullalbum.SetRingtoneService.ERROR".equals(action)) 
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results: loaded and expanded lists replace the activity's
	 * playlist and go to the service; a failed load falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist is replaced: the service counts as using this
				// list when it has none or its list matches the old one.
				boolean audioServiceUsesThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
									audioService.getPlaylist().matches(playlist));

				// The stored modes override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio452772_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back through the manager.
					savePlaylist();

					if (audioServiceUsesThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// Nothing usable was loaded, so the playlist is built again from its resources.
				expandPlaylist();
			}
			else if ("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				// Same handling as a load, without savePlaylist, since the expand intent already
				// asked for SAVE_AFTER_EXPANDING; refresh progress is hidden afterwards.
				boolean audioServiceUsesThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
									audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio452772_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServiceUsesThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				hideRefreshProgress();
			}
			else if ("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
			}
			else if ("com.JalsaVo.Fullalbum.Audio452772.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				// The status is an enum name; only ERROR_EXPANDING changes the UI, by hiding
				// refresh progress.
				String status = intent.getStringExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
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

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			String stateString, message;
			int type;
			AudioService.PlaybackState state;

			if (!isPlayingThisPlaylist())
				return;

			if ("com.JalsaVo.Fullalbum.broadcast.STATE_CHANGED".equals(action)) 
			{
				stateString = intent.getStringExtra(
														"com.JalsaVo.Fullalbum.extra.STATE");

				type = intent.getIntExtra(
								"com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

				state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// While preparing, the pause button shows at once and the position resets to
					// the start.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

						break;
					case Playing:
						refreshPlayerUi();

						updatePlayButtons(true);

						stopBlinking();

						break;
					// Pausing shows the play button and starts blinking the elapsed time.
					case Paused:
						updatePlayButtons(false);

						if (blinker != null)
							blinker.start();

						break;
					// Stopping resets the bar and time; a real title is replaced with an empty
					// one, while an empty or placeholder title is left alone.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

						updatePlayButtons(false);

						stopBlinking();

						if (!(statusText == null || statusText.equals(
								getString(R.string.no_track))))
						{
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// The rows redraw after every state change so their per-row state follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.POSITION_CHANGED".equals(action)) 
			{
				int position;

				if (seekBar != null)
				{
					position = intent.getIntExtra(
						"com.JalsaVo.Fullalbum.extra.SEEK_POSITION", 0);

					// The seek bar and label follow the position the service reports.
					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				String text = intent.getStringExtra(
								"com.JalsaVo.Fullalbum.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder; while the service is stopped and a
				// real title is showing, the title is blanked instead.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && 
					audioService.getState() == AudioService.PlaybackState.Stopped &&
									!(statusText == null || statusText.equals(
									getString(R.string.no_track))))
				{
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.TRACK_CHANGED".equals(action)) 
			{
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.ERROR".equals(action)) 
			{
				// An error message from the service replaces the title.
				message = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Code 50 is the return from the write-settings screen: when writing is now allowed, the
	 * pending request continues to the storage check; otherwise it is dropped.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					checkPermissionAndSetAs(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Before API 23 this always reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true; // write settings permission is used only on Marshmallow and greater
	}
	
	/**
	 * A grant sets the pending track as the requested kind of sound; an empty result array means
	 * the request was cancelled. The pending request is cleared for every code, including those
	 * passed to the base class.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
			case PERMISSION_SET_RINGTONE:
			{
				// if request is cancelled, the result arrays are empty

				if (grantResults.length > 0 && grantResults[0] == 
								PackageManager.PERMISSION_GRANTED) 
				{
					setAsRingtoneType(pendingTrackIndex,
								RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case PERMISSION_SET_NOTIFICATION_SOUND:
			{
				// if request is cancelled, the result arrays are empty

				if (grantResults.length > 0 && grantResults[0] == 
								PackageManager.PERMISSION_GRANTED) 
				{
					setAsRingtoneType(pendingTrackIndex, 
								RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case PERMISSION_SET_ALARM_SOUND:
			{
				// if request is cancelled, the result arrays are empty

				if (grantResults.length > 0 && grantResults[0] == 
								PackageManager.PERMISSION_GRANTED) 
				{
					setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private boolean showShareAction = true;

	/**
	 * Group ids tell onContextItemSelected which action an entry stands for, while the entry's
	 * item id carries the row position.
	 */
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_RINGTONE = 1;
	private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
	private final static int MENU_GROUP_PLAY = 15;
	private final static int MENU_GROUP_LIST_DOUBLE_TAP = 14;
	private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_BEGINNING = 18;

	/**
	 * Each flag gates both adding the matching context-menu entry and acting on it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Replaced in onStart from the stored player preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// brings the cache states of the playlist's items in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task reads the playlist, the audio service and the cache service through this
		 * reference.
		 */
		Audio452772 activity;

		/**
		 * Runs in the background and reconciles each item's cache record with the files on disk
		 * and with the player, returning whether anything changed. It stops early when cancelled.
		 */
		@Override protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkPolicy.isCacheAllowed();
				boolean canDownload = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of its current item, and samePlaylist also gates the update of the current
					// item.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();

					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);

							if (activity.audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A download flag without storage access or without the file on
								// disk is cleared.
								if (cacheItem.downloadFlag)
								{
									if (!(storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)))
									{
										activity.audioCacheService.setDownloadFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))
										activity.audioCacheService.setDownloadFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when downloads are allowed
								// and the item is neither a live stream nor undownloadable.
								if (canDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
												(!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track takes the player's state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped current track keeps
							// its record.
							if (samePlaylist && isCurrent)
							{
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;

									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the download flags and the files on disk are
					// reconciled.
					int size = activity.playlist.size();

					changed = false;

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String url = item.uri;

							if (activity.audioCacheService.isLoaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								if (cacheItem.downloadFlag)
								{
									if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))
										continue;

									activity.audioCacheService.setDownloadFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))
										activity.audioCacheService.setDownloadFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			// Returned boxed as an Object, and read back in onPostExecute.
			return changed;
		}

		@Override protected final void onCancelled() {}

		/**
		 * The rows redraw only when the task was not cancelled, something changed, and the list
		 * still exists.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
