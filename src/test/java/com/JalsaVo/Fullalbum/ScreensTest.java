package com.JalsaVo.Fullalbum;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-10 on each of the three screens, started from their launcher entries. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio452762", "Opening", "Side B One" },
				{ "Audio452767", "Morning", "Noon" },
				{ "Audio452772", "Spring", "Summer" } });
	}

	private final String screen, firstTitle, secondTitle;
	private AndroidHost host;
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
		DataSource.reset();
	}

	private void open() throws Exception {
		activity = StartScreen.launch(host, screen);
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private View row(int position) {
		RecyclerView list = list();
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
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

	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		host.idle();
	}

	/** Long-presses the row and picks the context menu's item of the group; false when the menu has none. */
	private boolean contextItem(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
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

	// Job 1
	@Test
	public void opensWithItsTracksControlsSavedModesAndMenu() throws Exception {
		activity = null;
		RuntimeEnvironment.getApplication().getSharedPreferences("com.JalsaVo.Fullalbum.AudioActivity",
				Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE")
				.putString("REPEAT_MODE", "ONE_TRACK").commit();
		open();
		assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title",
				"string", activity.getPackageName())), activity.getTitle().toString());
		assertEquals(screen.equals("Audio452762") ? 3 : 3, list().getAdapter().getItemCount());
		assertEquals(firstTitle, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) activity
				.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		Menu menu = optionsMenu();
		assertNotNull(menu.findItem(R.id.share));
		assertEquals(screen.equals("Audio452762"), menu.findItem(R.id.refresh) != null);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertNotNull(menu.findItem(R.id.goto_current_track));
		assertNotNull(menu.findItem(R.id.stop));
	}
}
