// Stand-in: the ad service is not rebuilt. This plain stand-in shows no ad and lets the screens run.
package com.JalsaVo.Fullalbum;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

	private AdHelper() {
	}

	/** Would fill the screen's ad space; it stays empty. */
	static void setupContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	/** Would refresh the ads when a screen restarts; there are none. */
	static void onActivityRestart() {
	}
}
