package com.JalsaVo.Fullalbum;

import android.content.Context;

/**
 * The app's name and store link, shared when nothing is playing.
 */
final class AppInfo {

	private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

	private AppInfo() {
	}

	/** The app's id: the string resource of its name (the manifest's label). */
	static int getAppId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name, given by its id, followed by its store link. */
	static String getAppLink(Context context, int appId) {
		return context.getString(appId) + " " + STORE_LINK + context.getPackageName();
	}
}
