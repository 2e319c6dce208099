package com.JalsaVo.Fullalbum;

import android.content.Context;

/** The playback preferences the screens read. */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player the screens use: this app streams every track through MediaPlayer. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
