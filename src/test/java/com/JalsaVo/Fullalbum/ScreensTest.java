/*
 * Parameterized Robolectric tests open each of three screens through StartScreen.launch with an
 * AndroidHost and check what a user can do there. This covers the track list and controls, playing
 * and stepping through tracks via AudioService, seeking, and saved shuffle and repeat modes. It
 * also covers context-menu actions, sharing, playlist expansion and rotation. Each parameter row
 * supplies the screen name and the titles of its first two tracks, which assertions compare with
 * rows, the now-playing title and the service. Helpers perform a user's moves (a click, a toolbar
 * menu choice, a row's context menu item) and then idle the host so posted work settles before
 * views, shared preferences or the service are read. tearDown resets DataSource because one test
 * installs a file descriptor transform into it.
 */
package com.JalsaVo.Fullalbum;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What each of the three screens does, started from its launcher entry. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The "{0}" pattern labels each run with its screen name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row is passed to the constructor in this order: screen, first track title, second
		// track title.
		return Arrays.asList(new Object[][] {
				{ "Audio452762", "Opening", "Side B One" },
				{ "Audio452767", "Morning", "Noon" },
				{ "Audio452772", "Spring", "Summer" } });
	}

	private final String screen, firstTitle, secondTitle;
	private AndroidHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public ScreensTest(String screen, String firstTitle, String secondTitle) {
		this.screen = screen;
		this.firstTitle = firstTitle;
		this.secondTitle = secondTitle;
	}

	@Before
	public void setUp() {
		host = new AndroidHost();
	}

	@After
	public void tearDown() {
		// Clears the static DataSource state set by showsAPackagedTracksInfo, so it cannot reach
		// later tests.
		DataSource.reset();
	}

	private void open() throws Exception {
		open(new Intent());
	}

	private void open(Intent extras) throws Exception {
		controller = StartScreen.launch(host, screen, extras);
		activity = controller.get();
	}

	/**
	 * This preferences file holds PLAYLIST_MODE and REPEAT_MODE; the first test seeds it before
	 * opening the screen.
	 */
	private SharedPreferences modes() {
		return activity.getSharedPreferences("com.JalsaVo.Fullalbum.AudioActivity", Context.MODE_PRIVATE);
	}

	private String folder() {
		// substring(5) drops the leading "Audio", so "Audio452767" gives
		// "Audio452767/playlist_879258_781143_452767".
		return screen + "/playlist_879258_781143_" + screen.substring(5);
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	/**
	 * Each call advances the clock by 20 ms before looking up the holder, so calling it also moves
	 * playback time forward slightly.
	 */
	private View row(int position) {
		host.advance(20); // a frame: the list lays out its rows
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.idle();
	}

	/** The options menu as the toolbar shows it. */
	private Menu optionsMenu() {
		// Invalidating and then idling rebuilds the menu, so its items and checked states reflect
		// the latest mode changes.
		activity.invalidateOptionsMenu();
		host.idle();
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
	}

	private void select(int id) {
		// performIdentifierAction runs the item as a tap would. The idle then lets the resulting
		// intents and broadcasts run.
		optionsMenu().performIdentifierAction(id, 0);
		host.idle();
	}

	/** Long-presses the row and picks the context menu's item of the group; false when the menu has none. */
	private boolean contextItem(int position, int group, boolean idle) {
		// A fresh menu is filled by the row's own context-menu creation, then the first item whose
		// group matches is chosen. Passing idle false leaves posted work pending, which the
		// rotation test relies on.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				if (idle)
					host.idle();
				return true;
			}
		}
		return false;
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private void play(int position) {
		row(position).performClick();
		host.idle();
	}

	@Test
	public void opensWithItsTracksControlsSavedModesAndMenu() throws Exception {
		// Modes are seeded before the screen opens, so the indicator and menu checks below must
		// come from the saved preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.JalsaVo.Fullalbum.AudioActivity",
				Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE")
				.putString("REPEAT_MODE", "ONE_TRACK").commit();
		open();
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title",
				"string", activity.getPackageName())), activity.getTitle().toString());
		assertEquals(3, list().getAdapter().getItemCount());
		assertEquals(firstTitle, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		// Nothing plays yet, so the title area shows the no_track string.
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) activity
				.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		Menu menu = optionsMenu();
		assertNotNull(menu.findItem(R.id.share));
		// Only the Audio452762 screen offers refresh.
		assertEquals(screen.equals("Audio452762"), menu.findItem(R.id.refresh) != null);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertNotNull(menu.findItem(R.id.goto_current_track));
		assertNotNull(menu.findItem(R.id.stop));
	}

	@Test
	public void playsATappedTrackAndOpensFromItsNotification() throws Exception {
		open();
		play(0);
		assertEquals(firstTitle, text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(row(0).isActivated());
		// After 3000 ms the current time must have moved. The seek bar's progress is in
		// milliseconds, as the seek test shows, hence at least 2000.
		host.advance(3000);
		assertFalse("0:00".equals(text(R.id.time_current)));
		assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);

		// The foreground notification's content intent must reopen this same activity class.
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals(activity.getClass().getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	// the launcher extra AutoPlayTrack
	@Test
	public void playsTheAutoPlayTrackOnceBound() throws Exception {
		// AutoPlayTrack 1 starts the second track once the screen binds to the service, before any
		// tap.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(service().isPlaying());
		assertEquals(secondTitle, text(R.id.track_title));
		play(0);
		controller.recreate(); // rotated: the track tapped since plays on
		host.idle();
		// The tapped first track is still current after recreation, so the launcher extra is not
		// acted on again.
		assertEquals(firstTitle, service().getCurrentItem().title);
	}

	@Test
	public void pausesResumesStepsAndStops() throws Exception {
		open();
		// Before any playback, next and prev only move the highlighted row.
		click(R.id.next);
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertTrue(row(0).isActivated());

		play(0);
		click(R.id.pause);
		// Pause leaves the service Paused, not stopped, and swaps the button back to play.
		assertEquals(AudioService.PlaybackState.Paused, service().getState());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(service().isPlaying());
		click(R.id.next);
		assertEquals(secondTitle, text(R.id.track_title));
		click(R.id.prev);
		assertEquals(firstTitle, text(R.id.track_title));
		select(R.id.stop);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
	}

	@Test
	public void seeksWithTheSeekBar() throws Exception {
		open();
		play(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would, seeking to 5000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		host.idle();
		assertEquals(5000, service().getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModesAreSetKeptAndFollowed() throws Exception {
		open();
		// A click on the indicator turns shuffle on, shows a toast and saves the mode; the menu
		// item then turns it back off.
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		select(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));

		play(0);
		// Advancing past a track's length lets it end. Under ONE_TRACK the first track plays
		// again.
		host.advance(AndroidHost.TRACK_DURATION + 1000);
		assertTrue(service().isPlaying());
		assertEquals(firstTitle, service().getCurrentItem().title);

		select(R.id.repeat_mode_all);
		play(2);
		// Under ALL_TRACKS, the end of the last of three tracks wraps to the first.
		host.advance(AndroidHost.TRACK_DURATION + 1000);
		assertEquals(firstTitle, service().getCurrentItem().title);

		select(R.id.repeat_mode_off);
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
		play(2);
		// Under OFF, the end of the last track stops the service.
		host.advance(AndroidHost.TRACK_DURATION + 1000);
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
	}

	// a packaged track's tags and description
	@Test
	public void showsAPackagedTracksInfo() throws Exception {
		open();
		// Asset descriptors become data sources keyed "asset@" plus their offset. The metadata
		// added below is found when the screen opens track1.mp3 the same way.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor track = activity.getAssets().openFd(folder() + "/track1.mp3");
		DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Jalsa");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Full Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
		// The group 6 item opens dialog 2, whose fields are checked against the seeded tags and
		// the adapter's description.
		assertTrue(contextItem(0, 6, true));
		Dialog info = shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals(firstTitle, dialogText(info, R.id.title_text));
		assertEquals("Jalsa", dialogText(info, R.id.artist_text));
		assertEquals("Full Album", dialogText(info, R.id.album_text));
		assertEquals("2017", dialogText(info, R.id.year_text));
		assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(0).description,
				dialogText(info, R.id.description_text));
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void setsATrackAsAlarmSoundAfterThePermissionAndRefusesWithoutTelephonyOrStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// Group 3 first asks for storage write permission. Only after the grant is reported back
		// and the host idles is a default alarm sound set.
		assertTrue(contextItem(0, 3, true));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

		// With no phone type, the row's menu must have no group 1 item.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextItem(0, 1, true)); // no ringtone without telephony

		// With storage unmounted, group 2 is still offered but ends in a toast naming the
		// notification sound as impossible to set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertTrue(contextItem(0, 2, true));
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
				activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesATrackWhatPlaysOrTheApp() throws Exception {
		open();
		// Group 4 on row 1 shares that row's title. The menu share uses the first title while
		// nothing plays, then the service's now-playing text once row 1 plays.
		assertTrue(contextItem(1, 4, true));
		assertEquals(activity.getString(R.string.listening_to, secondTitle), sharedText());
		select(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, firstTitle), sharedText());
		play(1);
		select(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, service().getNowPlayingText()), sharedText());
	}

	private String sharedText() {
		// Each call consumes the next started activity, so calls must come in the order the shares
		// happened.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void expandsSavesAndRefreshesAnExpandableList() throws Exception {
		open();
		File saved = activity.getFileStreamPath(screen + "_playlist.json");
		// Screens whose lists hold nothing expandable must not write a saved file; the rest of the
		// test runs only for screens that do.
		if (!Playlist.isExpandable(activity, activity.getResources().getIdentifier(screen + "_track_types", "array",
				activity.getPackageName()), activity.getResources().getIdentifier(screen + "_track_files", "array",
				activity.getPackageName()))) {
			assertFalse(saved.exists());
			return;
		}
		assertTrue(saved.exists());
		assertEquals("Side B Two", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());

		Menu menu = optionsMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Refresh expands the item's action view while the work runs. It collapses once the idle
		// lets expansion and saving finish.
		menu.performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		host.idle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio452762_PlaylistManager.getStatus(activity));

		// The screen is torn down before the receiver is registered, so the receiver hears only
		// the next open's load: exactly one PLAYLIST_LOADED.
		controller.pause().stop().destroy();
		final List<String> loaded = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.JalsaVo.Fullalbum.Audio452762.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded.add(intent.getAction());
			}
		}, filter);
		open();
		assertEquals(1, loaded.size());
	}

	@Test
	public void keepsTheTrackInfoAndStatusLineAcrossRotation() throws Exception {
		open();
		play(0);
		// Row 1's info is opened while row 0 plays, so the dialog and the status line hold
		// different titles to check after rotation.
		assertTrue(contextItem(1, 6, true));
		controller.recreate();
		activity = controller.get();
		host.idle();
		activity.showDialog(2); // Android restores the dialog that was showing; Robolectric's activity doesn't
		Dialog info = shadowOf(activity).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals(secondTitle, dialogText(info, R.id.title_text));
		assertEquals(firstTitle, text(R.id.track_title));

		contextItem(0, 6, false); // rotated while a track's info is read, before an expandable list is back
		controller.recreate();
		activity = controller.get();
		// After restoring, the info request for row 0 made before rotating must still fill dialog
		// 2 once the host idles.
		activity.showDialog(3);
		host.idle();
		assertEquals(firstTitle, dialogText(shadowOf(activity).getDialogById(2), R.id.title_text));
	}
}
