package com.JalsaVo.Fullalbum;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's content and its toolbar (the AppCompat action bar),
 * and hands the screen the toolbar's colours once its views are inflated.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Decides whether a screen's parent screen can be reached. */
	public static class ParentNavigation {

		/**
		 * True when a class named in the activity's parent class names exists.
		 *
		 * @param style the navigation style (the screens use "material")
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					Class.forName(className);
					return true;
				} catch (ClassNotFoundException e) {
					// not in this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (!isToolbarEnabled()) {
				toolbar.hide();
			}
			toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	/** The screen's own onCreate has inflated its views: colour them from the toolbar. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
	}

	/** Up returns to the screen that opened this one. */
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Finishes the options menu once the screen has inflated its items into it. The base adds no
	 * items of its own, so addOwnItems (false from every screen) changes nothing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the ad service is ready to fill the screen's ad space later than onCreate; the ad
	 * service is not rebuilt (AdHelper is a stand-in), so nothing calls it here.
	 */
	public void onDelayedAdLoad() {
	}

	/** Sets the screen's content view. */
	protected abstract void setContentView();

	/**
	 * Colours the screen from its toolbar.
	 *
	 * @param swatchColor the toolbar's colour, -1 when unknown
	 * @param controlsColor the colour of the controls, -1 to take it from the toolbar theme
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int controlsColor);

	protected abstract boolean isToolbarEnabled();

	/** Whether the screen shows one item of a list (it then has an Up button). */
	protected abstract boolean isDetailActivity();

	/** Whether a parent screen can be reached (it then has an Up button). */
	protected abstract boolean isParentReachable();

	/** The class names of the screen's parent screens. */
	public abstract String[] getParentClassNamesArray();

	/** Whether the screen colours the status bar and toolbar itself (none does). */
	protected abstract boolean getHandleCustomWindowColor();

	/** The screen's title for analytics (not rebuilt; the screens call it). */
	protected abstract String getActivityTitleForAnalytics();

	/** The screen's type for analytics. */
	protected abstract String getActivityTypeForAnalytics();
}
