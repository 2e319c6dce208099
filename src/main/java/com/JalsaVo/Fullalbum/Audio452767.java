/*
 * Runs a playlist screen: it shows audio tracks in a RecyclerView with a bar of playback controls,
 * and it drives playback through a bound AudioService. The playlist is either built directly from
 * resource arrays or loaded and expanded by the Audio452767_PlaylistManager service. The manager
 * returns results as local broadcasts, and the playlist itself is handed over through that
 * manager's static current-playlist holder. onCreate sets up the views and starts the load;
 * onStart binds the audio service and registers three local broadcast receivers; onStop saves,
 * unbinds and unregisters them. The playlist field, the audioService reference and the pending
 * permission fields are shared state that the receivers, dialogs, menus and click handlers read
 * and replace. The track context menu also sets ringtones through SetRingtoneService and manages
 * cached downloads through AudioCacheService.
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
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus from PlaylistAdapter.
 */
public class Audio452767 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	public Audio452767()
	{
		// -1 marks the fallback name as not yet resolved, and onCreate replaces it with
		// AppInfo.getAppId.
		fallbackNameRes = -1;
	}

	/**
	 * Resource id passed to AppInfo.getAppLink when share text would otherwise be empty.
	 */
	int fallbackNameRes;

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll view offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState, read
	 * back in onCreate and applied by a posted scrollTo in onPrepareDialog; showTrackInfo resets
	 * it to 0 for a new track.
	 */
	int trackInfoScrollY;

	/**
	 * The track* strings are the content of the track info dialog. showTrackInfo fills them,
	 * instance state preserves them, and onPrepareDialog hides any section whose string is null or
	 * empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
	 * used by onPrepareDialog to start the fetch, cleared when results are shown or the progress
	 * dialog is cancelled, and parcelled across recreation while still pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch task. onDestroy and the progress dialog's cancel listener cancel it.
	 */
	MetadataLoadTask infoTask;

	/**
	 * Compared with a live stream URL by isDifferentFromLastHtml; when they are equal, the status
	 * page fetch is skipped and empty info is shown. It is volatile so a write made on another
	 * thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource track list must be expanded by the playlist manager. It decides
	 * between loading and building in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the playlist's first track is played once the service is connected or the list is
	 * updated, and the flag is then cleared.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressWhenReady; // true, if refresh progress indicator should run once action item available
	private boolean refreshNeeded; // true, if refresh should be in menu
	/**
	 * True while the track info dialog is open; its OK button and cancel clear it. It is saved so
	 * a recreated activity keeps the dialog's state.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. It is replaced by the manager's loaded or expanded playlist, or
	 * by the service's instance when the two match.
	 */
	private Playlist playlist;
	/**
	 * Set when bindService has been issued but onStop has not yet run, so onStart does not bind a
	 * second time.
	 */
	private boolean serviceStarting;
	private boolean serviceBound;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection; every use checks it for null before falling back to starting the
	 * service by intent.
	 */
	private AudioCacheService cacheService;
	private CacheListener cacheSession;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Background cache reconciliation pass, cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The pending sound-setting request (request code and track row) survives the asynchronous
	 * rationale dialog, the system permission prompt and the write settings screen. -1 in either
	 * field means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int swatchColor;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These three codes are both permission request codes and the selector that requestSetAudio
	 * maps to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Request code for the system write settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Generates the text that says what's playing
	 */
	private String getListeningText(AudioItem item)
	{
		// Builds the share text for an item as title, then "(artist, album, year)" with only the
		// fields present, then the URI when includesUrl is true. An item without a title uses its
		// URI alone, and a null item or an item with neither gives "". For example, title "Song",
		// no artist, album "A", year "1999" and no URL give "Song (A, 1999)".
		String msg = "";

		if (item != null)
		{
			String info = item.title;

			if ((info != null) && (info.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// Parentheses are added only when at least one of the three fields is present, and
				// commas go only between the fields that are present.
				if (haveArtist || haveAlbum || haveYear)
				{
					info += " (";

					if (haveArtist)
					{
						info += artist;

						if (haveAlbum)
						{
							info += ", " + album;
						}

						if (haveYear)
						{
							info += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						info += album;

						if (haveYear)
						{
							info += ", " + year;
						}
					}
					else if (haveYear)
					{
						info += year;
					}

					info += ")";
				}

				// info is non-empty here because the title was non-empty, so the URI always
				// follows a single space.
				if (item.includesUrl())
				{
					if (info.length() > 0)
					{
						info += " ";
					}

					info += item.uri;
				}

				msg = info;
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				msg = item.uri;
			}
		}

		// An empty result is returned without formatting, so callers can test for length 0 and
		// fall back to the app link.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : msg;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio452767_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the possible parent screens come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// parentChecker is static, so all instances share one ParentNavigation.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private void requestSetAudio(int code, int trackIndex)
	{
		// The code and row are stored first, because the rationale dialog and
		// onRequestPermissionsResult finish the request later and read them from these fields.
		permissionRequestCode = code;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has denied the permission before, so the reason is shown in a
			// confirm dialog before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String prompt = getString(R.string.file_save_permission_request);

				showConfirmDialog(prompt, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:

								// The stored field is used here because the listener runs after
								// this method has returned; it holds the same value as code.
								ActivityCompat.requestPermissions(
										Audio452767.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode
								);

								break;

							// Any answer other than OK drops the pending request, so a later
							// result cannot replay it.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			}
			else
			{
				// The grant result arrives in onRequestPermissionsResult, which starts the service
				// for permissionTrackIndex and clears both fields.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		}
		else
		{
			// Permission is already held, so the sound is set at once. A code outside the three
			// known ones does nothing, and the pending state is still cleared.
			switch (code)
			{
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM: startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge)
	{
		// Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
		// milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
		// PlaylistManagerReceiver, and the second one triggers expandPlaylist.
		Intent loadIntent = new Intent("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.action.LOAD", null, this, Audio452767_PlaylistManager.class);

		loadIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME", "Audio452767_playlist.json");

		loadIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * These static forwarders act on the activity instance passed in, so other classes can reach
	 * this state given only that instance.
	 */
	static void showTrackInfo(Audio452767 audio, AudioItem item, TrackInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	static void resetTrackInfoScroll(Audio452767 audio)
	{
		audio.trackInfoScrollY = 0;
	}

	static void clearTrackInfoTask(Audio452767 audio)
	{
		audio.infoTask = null;
	}

	static void clearPendingTrackInfo(Audio452767 audio)
	{
		audio.trackInfoItem = null;
	}

	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// The task and pending item are cleared before posting, so onSaveInstanceState stops
		// parcelling an item whose info has arrived.
		infoTask = null;
		trackInfoItem = null; // finished with it

		if (handler != null)
		{
			// The dialog work is posted to the handler created with this activity, so removeDialog
			// and showDialog run on its looper whatever thread delivered the info.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String tempShoutcast;

					// A null info or the TrackInfo.none() instance, compared by reference, shows
					// the item title with no server status section.
					if ((info == null) || (info == TrackInfo.none()))
					{
						trackTitle = item.title;
						tempShoutcast = "";
					}
					else
					{
						String newLine = System.getProperty("line.separator");

						// A non-empty stream title is placed under the item title after a blank
						// line.
						if (info.getStreamTitle().length() > 0)
						{
							trackTitle = item.title + newLine + newLine + info.getStreamTitle();
						}
						else
						{
							trackTitle = item.title;
						}

						// Builds five status lines joined by the platform line separator: online
						// or offline according to whether status is non-zero, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						tempShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine +
								getString(R.string.metadata_current_listeners,
										info.currentListeners,
										info.uniqueListeners) +
								newLine +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) +
								newLine +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) +
								newLine +
								getString(R.string.metadata_bitrate,
										info.bitrate);
					}

					trackShoutcast = tempShoutcast;

					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					// A newly shown track opens its dialog scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// onPrepareDialog runs next and copies the fields set above into the dialog
					// views.
					showDialog(DIALOG_TRACK_INFO);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by the which argument. Back or
		// an outside tap goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only when the service is playing and its playlist matches this
		// one; otherwise the play button is shown. Both views are looked up lazily and cached, and
		// a missing view is skipped.
		boolean currentSong = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (currentSong)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (currentSong)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastHtml(String url)
	{
		// A null URL gives false. Any other URL gives true unless it equals lastBadHtml, so while
		// lastBadHtml is null every non-null URL counts as different.
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	private boolean isCachedFile(String fileName)
	{
		// Needs a bound cache service and a non-empty name, and checks on disk for the file at the
		// service's cache path.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	private void requestWriteSettings(int code, int trackIndex)
	{
		// The pending request is stored before the dialog, because on return from the system
		// settings screen onActivityResult resumes it through requestSetAudio.
		permissionRequestCode = code;
		permissionTrackIndex = trackIndex;

		String prompt = getString(R.string.write_settings_permission_request);

		showConfirmDialog(prompt, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:

						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						// Targets this package's own entry in the write settings screen.
						writeSettingsIntent.setData(Uri.parse("package:com.JalsaVo.Fullalbum"));

						startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS_PERMISSION);

						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the bound service. When the service holds an equivalent list, the
		// current track and playback state are carried over into newPlaylist first; when the
		// service has no list, newPlaylist is handed over as it is.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureLoaded();

				// When the service already holds the playlist in the field, only the playback
				// state copy below applies.
				if (!servicePlaylist.isSameAs(playlist))
				{
					// A service playing some unrelated list is left alone, and newPlaylist is not
					// handed over at all.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					// The service's index is rechecked because it may be -1 or point at a
					// different item than the one playing. Then the playing item is looked up in
					// the new list, first by item and then by URI. For example, if URI X was at
					// old index 3 and sits at index 5 in the new list, currentIndex becomes 5.
					if ((currentIndex == -1) || !AudioItem.areEqual(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);

							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					// Only a valid index is applied; -1 leaves the new list's own current index.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The service's playback state is copied so the list rows show the right state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * One Toast is reused, so each new message replaces the text on screen rather than queueing
	 * another toast.
	 */
	private Toast toast = null;

	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Default colours used until applyToolbarColors assigns colours from the theme or the toolbar
	 * swatch.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	private void applyToolbarColors(int newColor)
	{
		// -1 means the toolbar swatch is not ready. The accent is then taken from the toolbar
		// theme's primary text colour, and if the theme attribute is missing the previous
		// accentColor is kept.
		if (newColor == -1) // swatch not ready
		{
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (themeRes != 0)
			{
				newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));

				accentColor = newColor;
			}
		}
		else
		{
			accentColor = newColor;
		}

		// The icon colour starts equal to the accent and is replaced by the theme's secondary text
		// colour, derived from the accent, when the toolbar theme exists.
		iconColor = accentColor;

		int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (themeRes != 0)
		{
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
		}

		// Play, pause, previous, next, title and both time labels take the accent colour, while
		// the shuffle and repeat indicators below take iconColor.
		ImageView playButton = (ImageView) findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
		{
			title.setTextColor(accentColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);

		if (time != null)
		{
			time.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Secondary

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Takes the service instance out of the binder's serviceRef.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A service already paused on this playlist resumes the blinking time display.
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with a non-empty list keeps it. If that list matches this one, the
				// activity adopts the service's instance so both work on one object, and the
				// adapter shows it. A service with no list, or an empty one, is given this
				// activity's playlist.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;

						audioService.retryCount = 0;
						audioService.setStartPaused(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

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

				// An AutoPlayTrack index from the launch intent takes precedence over
				// pendingAutoPlay. Each is used once and then reset, and only when a playlist
				// exists.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file and merges this screen's own cache file into it.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio452767_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	private void startSetRingtoneService(int position, int ringtoneType)
	{
		// Validation runs in this order: external storage mounted, playlist present, valid row,
		// not a live stream, and telephony present for ringtones. The first failure shows a long
		// toast; otherwise SetRingtoneService is started with the item, the asset folder and the
		// type.
		boolean available = false;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			available = true;
		}

		if (available)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.trackType.isLiveStream()) // unable to set live streams
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
									Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) // unable to set ringtone on a non-phone
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);

						intent.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it stays set after onStop
	 * unbinds.
	 */
	private AudioService audioService;

	private TextView getTotalTimeView()
	{
		// Looked up lazily and cached; onStop does not reset it.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		return totalTimeView;
	}

	private void setTotalTime(String text)
	{
		TextView timeView = getTotalTimeView();

		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	private boolean blinkVisible = false;
	/**
	 * The runnable shows or hides the current time view according to blinkVisible and then flips
	 * the flag, so successive runs alternate the view. It is started when playback is paused.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void playTrack(int trackIndex)
	{
		// The index is set on this playlist before the item is read from the adapter. Nothing is
		// sent unless the adapter has an item at that row and the service is bound. recyclerView
		// must already be set by onCreate.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}

		if ((item != null) && (audioService != null))
		{
			// The service is given this playlist each time, so playing from this screen takes over
			// whatever list it held.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setStartPaused(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.JalsaVo.Fullalbum.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			// Dropping the cached title view makes the next updatePlaybackUi call treat the title
			// as unset and fetch the now-playing text again.
			trackTitleView = null;

			// If the service is not bound, the same play intent is used to bind, and
			// onServiceConnected then refreshes the UI.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTime(String text)
	{
		TextView timeView = getCurrentTimeView();

		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	private TextView getCurrentTimeView()
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		return currentTimeView;
	}

	private void resetSeekBar()
	{
		// Cached after the first lookup; onStop clears it.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private static String getAnalyticsEventName()
	{
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getSoundTypeName(int soundType)
	{
		int labelRes = 0;

		// Maps a RingtoneManager type to its label and throws IllegalArgumentException for any
		// other value.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE: labelRes = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: labelRes = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: labelRes = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(labelRes);
	}

	/**
	 * Last text given to setTrackTitle. Handlers compare it with the no_track string before
	 * overwriting it, and it is kept in instance state.
	 */
	private String statusText;

	private TextView getTrackTitleView()
	{
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		return trackTitleView;
	}

	private void setTrackTitle(String text)
	{
		// The text is recorded even when the view is missing, so it survives to instance state.
		statusText = text;

		TextView titleView = getTrackTitleView();

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * A background pass that reconciles each playlist item's cache record with the files on disk
	 * and with the service's playback state. It returns Boolean true when anything changed, so
	 * onPostExecute refreshes the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio452767 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean playlistChanged = false;

			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Both policy flags are read once per pass.
				boolean keepCache = NetworkPolicy.isCacheAllowed();
				boolean allowQueued = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null)
				{
					// When the service is on another playlist, AudioItem.empty() is compared
					// against each row instead of the service's current item.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = activity.playlist.size();

					// The loop also stops as soon as the task is cancelled.
					for (int i = 0; ((i < itemCount) && !isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String downloadUrl = item.uri;

							boolean isCurrentItem = item.isSameTrack(currentItem);

							if (activity.cacheService.isLoaded(downloadUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUrl);

								// A download flag whose file is gone, or whose caching is no
								// longer allowed, is cleared.
								if (cacheItem.downloadFlag)
								{
									boolean isCached = (keepCache && activity.isCachedFile(cacheItem.fileName));

									if (!isCached)
									{
										activity.cacheService.setDownloadFlag(downloadUrl, false);

										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = (keepCache && activity.isCachedFile(cacheItem.fileName));

									if (isCached)
									{
										activity.cacheService.setDownloadFlag(downloadUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items are downloaded only while downloads are allowed,
								// and only when downloadable and not live.
								if (allowQueued && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.trackType.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STOPPED);

									playlistChanged = true;
								}
							}

							// The current row mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused. A stopped service leaves the record
							// unchanged.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PLAYING);
									}

									playlistChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run, and no playback
					// marks are touched.
					int itemCount = activity.playlist.size();

					for (int i = 0; ((i < itemCount) && !isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							String downloadUrl = item.uri;

							if (activity.cacheService.isLoaded(downloadUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(downloadUrl);

								if (cacheItem.downloadFlag)
								{
									boolean isCached = (keepCache && activity.isCachedFile(cacheItem.fileName));

									if (!isCached)
									{
										activity.cacheService.setDownloadFlag(downloadUrl, false);

										playlistChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = (keepCache && activity.isCachedFile(cacheItem.fileName));

									if (isCached)
									{
										activity.cacheService.setDownloadFlag(downloadUrl, true);
									}
									else
									{
										activity.cacheService.setItemStatus(downloadUrl, CacheItem.CacheState.NONE);
									}

									playlistChanged = true;
								}
							}
						}
					}
				}
			}

			return playlistChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean playlistChanged = (Boolean) result;

			// A cancelled pass does not touch the adapter.
			if (!isCancelled() && playlistChanged && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private void updateList()
	{
		// The first call attaches a PlaylistAdapter with this activity as both listeners, and
		// later calls only swap in the playlist.
		if (recyclerView == null)
		{
			return;
		}

		// Pass the playlist to the adapter.

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio452767));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			// Restores the row that savePlaylistState stored under "listIndex" in this activity's
			// preferences.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				// Autoplay starts only if the service is stopped, or paused on a different
				// playlist. For example, if the service is paused on this same list, autoPlayTrack
				// is still reset to -1 and nothing plays.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no autoplay requested there is nothing to clear.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// Uses matches on the two lists rather than reference equality.
		return ((audioService != null) && (playlist != null) &&
				playlist.matches(audioService.getPlaylist()));
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored while the service plays some other list, so another
			// playlist screen's playback never changes these controls.
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.JalsaVo.Fullalbum.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.STATE");
				// The extra is read but its value is not used.
				intent.getIntExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state name is null or unknown.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
					// Preparing shows the pause button and the service's title, and resets the
					// position to 0:00.
					case Preparing: // preparing stream
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}
					case Stopped: // stop
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A stopped player blanks the title unless it already shows the no-track
						// text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing: // playing
					{
						// A full refresh sets the duration and restarts the once-a-second progress
						// updates.
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();

						break;
					}
					case Paused: // paused
					{
						updatePlayPauseButtons(false);

						startBlinking();

						break;
					}
					default:
						break;
				}

				// Every state change refreshes the rows, so the highlighted state follows
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same value drives the bar and the label, in the unit used by getDuration
					// for the bar's maximum.
					int position = intent.getIntExtra("com.JalsaVo.Fullalbum.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}

				return;
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. Non-empty text that arrives while the
				// service is stopped and the title is not no-track becomes "", so a stopped player
				// keeps a blank title.
				if ((nowPlaying == null) || (nowPlaying.length() == 0))
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}

				setTrackTitle(nowPlaying);

				return;
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.TRACK_CHANGED".equals(action))
			{
				// ignore
			}
			else if ("com.JalsaVo.Fullalbum.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title text.
				String message = intent.getStringExtra("com.JalsaVo.Fullalbum.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void expandPlaylist()
	{
		// Start expansion

		Intent expandIntent = new Intent("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio452767_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.playlistId = "Audio452767/playlist_879258_781143_452767";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		// The persisted shuffle and repeat modes are applied to the new playlist.
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.ownerClassName = getClass().getName();

		Audio452767_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio452767_track_files);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio452767_track_titles);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio452767_track_descriptions);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio452767_track_types);

		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME", "Audio452767_playlist.json");
		expandIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only user drags act. The seek is sent only when the service is on this list, while
			// the label follows the thumb whenever the service is bound.
			if (fromUser)
			{
				if (audioService != null)
				{
					if (isPlayingCurrentPlaylist())
					{
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	/**
	 * Created with the activity, and used to post dialog work from fetch results.
	 */
	private final Handler handler = new Handler();

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the position once and re-posts itself one second later while the service keeps
			// playing, so the chain stops by itself after pause or stop. A position of -1 shows
			// 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getCurrentPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	private void updatePlaybackUi()
	{
		// update time

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// When the service is on this list: the bar is enabled, its maximum is the duration
			// once a track is loaded, and the progress listener is attached.
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only if it was never set or still shows the no-track
					// text, so an error or now-playing text already shown stays.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					else if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTimeText = "0:00";

					int progress = audioService.getCurrentPosition();

					if (progress != -1)
					{
						seekBar.setProgress(progress);
						currentTimeText = TimeFormatter.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTime(currentTimeText);

					String totalTimeText = "0:00";

					int duration = audioService.getDuration();

					// A duration of -1 leaves the total label at 0:00.
					if (duration != -1)
					{
						totalTimeText = TimeFormatter.format(duration);
					}

					setTotalTime(totalTimeText);

					if (audioService.isPlaying())
					{
						// Starts the per-second progressUpdater chain.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Any other state shows a disabled, zeroed bar, the no-track title, steady time
				// labels and refreshed rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes live in this named preferences file, which is separate from
		// getPreferences, where the list position is kept.
		return getSharedPreferences("com.JalsaVo.Fullalbum.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.PlaylistMode getShuffleMode()
	{
		// Reads the stored name with SEQUENTIAL as the default; an unknown stored name makes
		// valueOf throw. The playlist or service fallback runs only if no preferences object is
		// returned.
		Playlist.PlaylistMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlaylistMode();
			}
			else
			{
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same scheme as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void savePlaylistState()
	{
		// Stores the first fully visible row, or 0 when none is fully visible, together with the
		// playlist's playback state and current index. It is committed synchronously, and nothing
		// is saved before layoutManager exists.
		int firstVisibleItem = 0;

		if (layoutManager != null)
		{
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisibleItem == RecyclerView.NO_POSITION)
			{
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
		// device with no phone radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void savePlaylist()
	{
		// The playlist goes through the manager's static holder, which must be set before the SAVE
		// intent is started.
		Intent saveIntent = new Intent("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.action.SAVE", null,
				Audio452767.this, Audio452767_PlaylistManager.class);

		saveIntent.putExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.FILENAME", "Audio452767_playlist.json");

		Audio452767_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Results of the playlist manager's load, expand and save requests, for this screen's
			// action prefix.
			String action = intent.getAction();

			if ("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean audioServiceUsesThisPlaylist = true;

				// Decided before playlist is replaced: a null service counts as not using it, and
				// a service with no list counts as using it.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					audioServiceUsesThisPlaylist = false;
				}

				// The persisted modes override whatever the loaded file held.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio452767_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = shuffle;

					syncServicePlaylist(playlist);

					updateList();
					updateModeIndicators();
					// Saving right away writes the applied modes back to the JSON file.
					savePlaylist();

					if (audioServiceUsesThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, but without saving again, since expansion was
				// requested with SAVE_AFTER_EXPANDING, and without the playback UI refresh.
				boolean audioServiceUsesThisPlaylist = true;

				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
				{
					audioServiceUsesThisPlaylist = false;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistMode shuffle = getShuffleMode();

				Playlist loadedPlaylist = Audio452767_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.playlistMode = shuffle;

					syncServicePlaylist(playlist);

					updateList();
					updateModeIndicators();

					if (audioServiceUsesThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The animation stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { }
			else if ("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.JalsaVo.Fullalbum.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// valueOf throws for an unknown status name; only an expansion error needs the
					// animation stopped.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private void startRefreshAnimation()
	{
		// Before the menu exists, the request is remembered in progressWhenReady, and
		// onCreateOptionsMenu starts the animation then.
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);

			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}

		progressWhenReady = false;
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Does nothing until the time view has been looked up. Otherwise it stops the timer and
		// leaves the view visible, whichever phase the blink was in.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Read from the launch intent's "AutoPlayTrack" extra only on a fresh create.
	 */
	private int autoPlayTrack = -1; // track to autoplay if value >= 0

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ringtone results are received but take no action.
			String action = intent.getAction();

			if ("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_SET".equals(action)) { }
			else if ("com.JalsaVo.Fullalbum.SetRingtoneService.ERROR".equals(action)) { }
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Shared by all instances of this activity.
	 */
	private static AndromoActivity.ParentNavigation parentChecker = new AndromoActivity.ParentNavigation();
	private static boolean enabled = true;

	private void updateShuffleIndicator(Playlist.PlaylistMode newMode)
	{
		// SEQUENTIAL shows the plain shuffle icon in iconColor; SHUFFLE keeps the current icon in
		// the accent colour.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			int color;

			switch (newMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode newMode)
	{
		// OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in the accent colour set at the end.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			int color;

			switch (newMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = iconColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write settings screen: if writing is now allowed and a request is pending,
		// it continues with requestSetAudio, which may still ask for storage permission. Otherwise
		// the pending request is dropped.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS_PERMISSION:
			{
				if (canWriteSettings())
				{
					if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
					{
						requestSetAudio(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			// true lets the task's thread be interrupted if it is running.
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The pending fetch item is saved only while a fetch is in progress. These keys must match
		// the names read back in onCreate.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is taken from the live dialog, because the field holds only the last
		// restored or reset value.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding it.
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio452767_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			// serviceStarting is cleared with the bound flag so the next onStart binds again.
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			// Each receiver was registered in onStart and is unregistered once here; nulling it
			// lets onStart register a fresh one.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Another activity is taking focus (this activity is about to be "paused")

		savePlaylistState();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		//Indicates if this menu item was handled.
		boolean handled = false;
		Intent intent;
		String shareText = "";

		int itemId = item.getItemId();

		// Shuffle items leave handled false, so for them the result comes from
		// super.onOptionsItemSelected after the mode change.
		if (itemId == R.id.goto_current_track)
		{
			// This item only shows a toast.
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (itemId == R.id.refresh)
		{
			handled = true;

			// Saves the list position before the refresh rebuilds the playlist.
			savePlaylistState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			// Repeat items count as handled only when a playlist exists; otherwise they fall
			// through to super.
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		}
		else if (itemId == R.id.share)
		{
			handled = true;
			shareText = "";

			// With a loaded track the share text is the service's now-playing text plus the item
			// URL. Otherwise it comes from the playlist's current item, and if both are empty the
			// app link is used.
			if ((audioService != null) && audioService.isTrackLoaded())
			{
				String nowPlaying = audioService.getNowPlayingText();

				if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
						!nowPlaying.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if ((audioItem != null) && audioItem.includesUrl())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}

					shareText += audioItem.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				shareText = getListeningText(playlist.getCurrentItem());
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to,
						AppInfo.getAppLink(this, fallbackNameRes));
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
		}
		else if (itemId == R.id.stop)
		{
			handled = true;

			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		}

		if (!handled)
		{
			handled = (super.onOptionsItemSelected(item));
		}

		return handled;
	}

	private void setShuffleMode(Playlist.PlaylistMode newMode, String message)
	{
		// Choosing SHUFFLE reshuffles this playlist each time.
		if (playlist != null)
		{
			playlist.playlistMode = newMode;

			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.playlistMode = newMode;

			// The service's list is shuffled only when this playlist is null or hasSameTracks
			// returns false for it, so a list with the same tracks is not reshuffled here.
			if ((newMode == Playlist.PlaylistMode.SHUFFLE) &&
					((playlist == null) || !servicePlaylist.hasSameTracks(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Committed synchronously, so getShuffleMode sees the new value immediately.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		// The repeat mode goes to the service through setRepeatMode, to this playlist's field and
		// to preferences, and a toast follows only if a message is given.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no runtime grant is needed to write system settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each granted code starts the service for the stored row. The pending request is cleared
		// afterwards for every code, including ones passed to super.
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs are created once and reused by showDialog until removeDialog is called,
		// so onPrepareDialog does the per-show work.
		Dialog dlg = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dlg = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both mark the dialog closed, so instance state
								// stops restoring it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(Audio452767.this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next request creates a new one.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dlg = dialog;

				break;
			}
		}

		if (dlg == null)
		{
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on each showDialog call. TRACK_INFO copies the fields into the views;
		// GETTING_TRACK_INFO starts the fetch for trackInfoItem.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView title = (TextView) trackInfoView
								.findViewById(R.id.title_text);

						if (title != null)
						{
							String titleText = "";

							// A missing title shows the track_has_no_title string.
							if ((trackTitle != null) && (trackTitle.length() > 0))
							{
								titleText = trackTitle;
							}
							else
							{
								titleText = getString(R.string.track_has_no_title);
							}

							title.setText(titleText);
						}

						View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
						View artistDivider = trackInfoView.findViewById(R.id.artist_line);
						TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

						// Each section's heading, divider and text are shown together, or all
						// hidden when its string is null or empty.
						if ((trackArtist != null) && (trackArtist.length() > 0))
						{
							if (artistHeader != null)
							{
								artistHeader.setVisibility(View.VISIBLE);
							}

							if (artistDivider != null)
							{
								artistDivider.setVisibility(View.VISIBLE);
							}

							if (artist != null)
							{
								artist.setText(trackArtist);
								artist.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeader != null)
							{
								artistHeader.setVisibility(View.GONE);
							}

							if (artistDivider != null)
							{
								artistDivider.setVisibility(View.GONE);
							}

							if (artist != null)
							{
								artist.setVisibility(View.GONE);
							}
						}

						View albumHeader = trackInfoView.findViewById(R.id.album_heading);
						View albumDivider = trackInfoView.findViewById(R.id.album_line);
						TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

						if ((trackAlbum != null) && (trackAlbum.length() > 0))
						{
							if (albumHeader != null)
							{
								albumHeader.setVisibility(View.VISIBLE);
							}

							if (albumDivider != null)
							{
								albumDivider.setVisibility(View.VISIBLE);
							}

							if (album != null)
							{
								album.setText(trackAlbum);
								album.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeader != null)
							{
								albumHeader.setVisibility(View.GONE);
							}

							if (albumDivider != null)
							{
								albumDivider.setVisibility(View.GONE);
							}

							if (album != null)
							{
								album.setVisibility(View.GONE);
							}
						}

						View yearHeader = trackInfoView.findViewById(R.id.year_heading);
						View yearDivider = trackInfoView.findViewById(R.id.year_line);
						TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

						if ((trackYear != null) && (trackYear.length() > 0))
						{
							if (yearHeader != null)
							{
								yearHeader.setVisibility(View.VISIBLE);
							}

							if (yearDivider != null)
							{
								yearDivider.setVisibility(View.VISIBLE);
							}

							if (year != null)
							{
								year.setText(trackYear);
								year.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeader != null)
							{
								yearHeader.setVisibility(View.GONE);
							}

							if (yearDivider != null)
							{
								yearDivider.setVisibility(View.GONE);
							}

							if (year != null)
							{
								year.setVisibility(View.GONE);
							}
						}

						View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
						{
							if (shoutcastHeader != null)
							{
								shoutcastHeader.setVisibility(View.VISIBLE);
							}

							if (shoutcastDivider != null)
							{
								shoutcastDivider.setVisibility(View.VISIBLE);
							}

							if (shoutcast != null)
							{
								shoutcast.setText(trackShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeader != null)
							{
								shoutcastHeader.setVisibility(View.GONE);
							}

							if (shoutcastDivider != null)
							{
								shoutcastDivider.setVisibility(View.GONE);
							}

							if (shoutcast != null)
							{
								shoutcast.setVisibility(View.GONE);
							}
						}

						View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
						View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
						TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

						if ((trackDescription != null) && (trackDescription.length() > 0))
						{
							if (descriptionHeader != null)
							{
								descriptionHeader.setVisibility(View.VISIBLE);
							}

							if (descriptionDivider != null)
							{
								descriptionDivider.setVisibility(View.VISIBLE);
							}

							if (description != null)
							{
								description.setText(trackDescription);
								description.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView
										.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// Posted so the scroll happens after the dialog has laid out
									// its content. The scroll is restored only when a description
									// is shown.
									scrollView.post(new Runnable()
									{
										@Override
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
							if (descriptionHeader != null)
							{
								descriptionHeader.setVisibility(View.GONE);
							}

							if (descriptionDivider != null)
							{
								descriptionDivider.setVisibility(View.GONE);
							}

							if (description != null)
							{
								description.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				AudioItem item = trackInfoItem;

				if (item != null)
				{
					// Live streams fetch the server's HTML status page unless the URL equals
					// lastBadHtml, in which case the dialog opens at once with no status section.
					if (item.trackType.isLiveStream())
					{
						if (isDifferentFromLastHtml(item.uri))
						{
							trackInfoItem = item;

							Audio452767StatusPageListener listener = new Audio452767StatusPageListener(this, item);

							HtmlFetchTask task = new HtmlFetchTask(listener);

							infoTask = task;

							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo.none());
						}
					}
					else
					{
						trackInfoItem = item;

						Audio452767MetadataListener listener = new Audio452767MetadataListener(this, item);

						// An asset track's metadata is read from its packaged file descriptor, and
						// other tracks are probed by URI.
						if (item.isAsset())
						{
							ArtworkLoadTask task = new ArtworkLoadTask(listener);

							infoTask = task;

							try
							{
								String assetFileName = item.uri;
								String folder = playlist != null ? playlist.assetFolder : null;

								// A non-empty asset folder prefixes the file name; for example,
								// folder "audio" and URI "a.mp3" open "audio/a.mp3".
								if ((folder != null) && !"".equals(folder))
								{
									assetFileName = folder + "/" + assetFileName;
								}

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// a posted runnable shows what the item itself holds.
								e.printStackTrace();

								infoTask = null;
								trackInfoItem = null; // finished with it

								if (handler != null)
								{
									handler.post(new Audio452767ShowItemInfo(this, item));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(listener);

							infoTask = task;

							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item, a posted runnable reports the error.
					if (handler != null)
					{
						handler.post(new Audio452767ShowInfoError(this));
					}
				}

				break;
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id and the action as its group id, and
		// onContextItemSelected decodes both.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(GROUP_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Group ids that onContextItemSelected switches on to choose the action for the row.
	 */
	private static final int GROUP_SET_AS_RINGTONE = 1;
	private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_GET_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_SKIP_TO = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_FILE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position, and -1 goes to super.
		int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == GROUP_GET_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
					// Stores the item, then shows the progress dialog, whose onPrepareDialog
					// starts the fetch.
					trackInfoItem = audioItem;

					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case GROUP_SET_AS_RINGTONE:
			{
				if (ringtoneMenuEnabled)
				{
					// On API 23 and later the write settings grant is obtained first, then storage
					// permission, and then the ringtone service is started.
					if (canWriteSettings())
					{
						requestSetAudio(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
				}

				break;
			}
			case GROUP_SET_AS_NOTIFICATION_SOUND:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetAudio(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
				}

				break;
			}
			case GROUP_SET_AS_ALARM_SOUND:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetAudio(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
					else
					{
						requestWriteSettings(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
				}

				break;
			}
			case GROUP_SHARE:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null)
						{
							String shareText = getListeningText(selectedItem);

							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
										AppInfo.getAppLink(Audio452767.this, fallbackNameRes));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(Audio452767.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio452767.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}
			case GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						// Each PendingIntent gets a fresh IdGenerator request code so that two
						// requests cannot be merged into one PendingIntent.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// The play intent carries the row, the playlist id, the manager prefix,
						// the optional title, and a PendingIntent that reloads the saved playlist.
						// The cache service fires it once the download completes, because AUTOPLAY
						// is true.
						Intent playIntent = new Intent("com.JalsaVo.Fullalbum.audio.action.PLAY",
								null, this, AudioService.class);

						playIntent.putExtra("com.JalsaVo.Fullalbum.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYLIST_MANAGER_PREFIX",
								Audio452767_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.JalsaVo.Fullalbum.extra.TITLE", title);
						}

						Intent loadIntent = Audio452767_PlaylistManager.createLoadIntent(this,
								"Audio452767_playlist.json");

						playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						// If no PendingIntent is returned, a toast is shown and nothing is
						// downloaded.
						if (playPendingIntent == null)
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();

							return true;
						}

						// A bound cache service is called directly; otherwise the service is
						// started with a DOWNLOAD intent.
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.JalsaVo.Fullalbum.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

							downloadIntent.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY_INTENT", playPendingIntent);

							startService(downloadIntent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;
			}
			case GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);

							return true;
						}

						Intent downloadIntent = new Intent("com.JalsaVo.Fullalbum.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);

						downloadIntent.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.JalsaVo.Fullalbum.extra.AUTOPLAY", false);

						startService(downloadIntent);

						return true;
					}
				}

				break;
			}
			case GROUP_CANCEL_DOWNLOAD:
			{
				// Cancelling a download needs a bound cache service; otherwise the request is not
				// handled.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);

						return true;
					}
				}

				break;
			}
			case GROUP_PLAY:
			case GROUP_SKIP_TO:
			{
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case GROUP_PAUSE:
			{
				// Pause and stop act only when the row is the current track of the service's
				// matching playlist.
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setStartPaused(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(pauseIntent);

					return true;
				}

				break;
			}
			case GROUP_STOP:
			{
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setStartPaused(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(stopIntent);

					return true;
				}

				break;
			}
			case GROUP_RESET_POSITION:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					// The current track seeks to 0 and has its stored progress reset. Any other
					// row only has its stored progress reset, and only while the cache service is
					// bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setStartPaused(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);

						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case GROUP_DELETE_FILE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent starts the service.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);

							return true;
						}

						Intent deleteIntent = new Intent("com.JalsaVo.Fullalbum.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);

						deleteIntent.putExtra("com.JalsaVo.Fullalbum.extra.FROM_URI", audioItem.uri);

						startService(deleteIntent);

						return true;
					}
				}

				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio452767_activity_title);

		// inflate music controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The controls stub is inflated with NO_ID, so the inflated root keeps the id from its own
		// layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain the recycler view, since it is used without a null check;
		// setHasFixedSize(true) says its size does not depend on the adapter's contents.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackNameRes == -1)
		{
			fallbackNameRes = AppInfo.getAppId(this);
		}

		boolean restoringTrackInfo = false;
		Intent intent;

		// A dialog that was showing, or a pending fetch, marks the track info as being restored.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// The saved status text is put back into the title view right away.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();

		// Autoplay is read only on a fresh launch, so recreation does not restart a track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is idle, an expandable list is loaded from its saved JSON, accepting a
		// file up to one day old, or with max age 0 while track info is being restored. Otherwise
		// the playlist is built synchronously from the resource arrays.
		if (!Audio452767_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio452767_track_types,
					R.array.Audio452767_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;

				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ?
						DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.playlistId = "Audio452767/playlist_879258_781143_452767";

				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio452767_track_files,
						R.array.Audio452767_track_titles,
						R.array.Audio452767_track_descriptions,
						R.array.Audio452767_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();

				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();

				updateList();
			}
		}
		else // playlist is loading or expanding
		{
			// While the manager is busy, expandability is recomputed only on a fresh create; a
			// recreated activity keeps its saved flag and waits for the broadcast.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio452767_track_types,
						R.array.Audio452767_track_files);

				refreshNeeded = playlistExpandable;
			}

			if (Audio452767_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.setupContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes the initial control colours come from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon, or removed when sharing is turned
		// off.
		if (shareActionEnabled)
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
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and any animation requested
		// before the menu existed starts now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.setupContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the stored mode; any mode other than SEQUENTIAL
		// checks the shuffle-on entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				int subId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = shuffleSubMenu.findItem(subId);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int subId = R.id.repeat_mode_off;

				// ONE_TRACK and ALL_TRACKS pick their own entries, and any other mode checks the
				// off entry.
				switch (repeatMode)
				{
					case ONE_TRACK: subId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: subId = R.id.repeat_mode_all; break;
					default: break;
				}

				MenuItem subItem = repeatSubMenu.findItem(subId);

				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a stop, an expandable playlist is re-expanded when its status is EXPANDED, or
		// reloaded with a one-day max age when it is SAVED; other statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio452767_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onItemClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION, is ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting keeps onStart from issuing a second bind before onStop.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent("com.JalsaVo.Fullalbum.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when none exists, and onStop unregisters
		// it.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.JalsaVo.Fullalbum.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.JalsaVo.Fullalbum.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.JalsaVo.Fullalbum.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.JalsaVo.Fullalbum.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.JalsaVo.Fullalbum.Audio452767.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this shows the disabled, no-track state.
		updatePlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// A swatch of -1 leaves the controls background unchanged, and textColor is still passed
		// on; there -1 means use the theme.
		if (swatch != -1)
		{
			swatchColor = swatch;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null)
			{
				controls.setBackgroundColor(swatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View source)
	{
		if (source == null)
		{
			// ignore
		}
		else
		{
			int id = source.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this playlist to the service and plays its current index, or
					// index 0 when there is no playlist.
					audioService.setPlaylist(playlist);

					audioService.retryCount = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());

					playIntent.putExtra("com.JalsaVo.Fullalbum.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);

					playIntent.putExtra("com.JalsaVo.Fullalbum.extra.PLAYER_TYPE", 0);

					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service is on this list, previous and next go to the service.
				// Otherwise only this playlist's cursor moves and the rows are refreshed, without
				// starting playback.
				if (isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceType.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		// Supplies audio_main as this screen's layout.
		setContentView(R.layout.audio_main);
	}
}
