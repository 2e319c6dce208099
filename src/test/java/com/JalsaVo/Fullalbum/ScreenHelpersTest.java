package com.JalsaVo.Fullalbum;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

	@Test
	public void timeIsMinutesAndSecondsBelowAnHourThenHours() {
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:02:03", TimeFormatter.format(36123000));
	}

	/** A screen whose parent class names are given by the test. */
	public static class Screen extends AndromoActivity {
		String[] parents;

		@Override protected void setContentView() { }
		@Override protected void onToolbarSwatchReady(int swatchColor, int controlsColor) { }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean isParentReachable() { return false; }
		@Override public String[] getParentClassNamesArray() { return parents; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected String getActivityTypeForAnalytics() { return ""; }
	}

	@Test
	public void parentIsReachableOnlyWhenANamedClassExists() {
		Screen screen = new Screen();
		AndromoActivity.ParentNavigation navigation = new AndromoActivity.ParentNavigation();
		screen.parents = Robolectric.setupActivity(Activity.class).getResources()
				.getStringArray(R.array.activity_000_classes);
		assertFalse(navigation.isParentReachable(screen, "material"));
		screen.parents = new String[] { "com.JalsaVo.Fullalbum.Audio000000" };
		assertFalse(navigation.isParentReachable(screen, "material"));
		screen.parents = new String[] { "com.JalsaVo.Fullalbum.Audio000000", AudioService.class.getName() };
		assertTrue(navigation.isParentReachable(screen, "material"));
	}

	@Test
	public void adapterBindsRowsMarksTheCurrentTrackAndReportsTapsAndContextMenus() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/list", "Test");
		Playlist playlist = builder.addTracks(new String[] { "a.mp3", "b.mp3" }, new String[] { "Alpha", "Beta" },
				new String[] { "First", "Second" }, new String[] { "file", "file" }).build();
		playlist.setCurrentIndex(1);
		final List<String> calls = new ArrayList<String>();
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new PlaylistAdapter(activity, position -> calls.add("tap " + position),
				(ContextMenu menu, int position) -> calls.add("menu " + position), playlist,
				R.layout.audio_list_row_audio452767));
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("Beta", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
		assertEquals("Second", ((TextView) second.findViewById(R.id.row_description)).getText().toString());
		assertFalse(first.isActivated());
		assertTrue(second.isActivated());

		second.performClick();
		first.performLongClick();
		assertEquals("[tap 1, menu 0]", calls.toString());
	}
}
