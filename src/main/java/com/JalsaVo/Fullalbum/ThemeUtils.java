package com.JalsaVo.Fullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from a context's theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id of the theme an attribute names (such as R.attr.toolbar_theme), 0 when it names none. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of a theme attribute (the default colour of a colour list), 0 when the theme has none. */
	static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The theme's primary text colour: the colour of the player's controls. */
	static int getPrimaryTextColor(Context context) {
		return getThemeColor(context, android.R.attr.textColorPrimary);
	}

	/** The given colour at the alpha of the theme's secondary text: the colour of an inactive indicator. */
	static int getSecondaryTextColor(Context context, int color) {
		int alpha = Color.alpha(getThemeColor(context, android.R.attr.textColorSecondary));
		return (color & 0xFFFFFF) | (alpha << 24);
	}
}
