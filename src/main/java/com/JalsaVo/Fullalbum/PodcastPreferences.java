package com.JalsaVo.Fullalbum;

import android.content.Context;
import android.preference.PreferenceManager;

/** The playback preferences the screens read. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player the screens use, kept in the app's preferences: this app streams every track (STREAM) by default. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
