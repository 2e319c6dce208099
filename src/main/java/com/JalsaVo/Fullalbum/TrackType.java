package com.JalsaVo.Fullalbum;

import java.util.Locale;

/** The kind of a playlist entry, as the screens' *_track_types arrays name it. */
public enum TrackType {
	/** A recording: a packaged asset, or a file at its URL. */
	FILE,
	/** A live stream URL. */
	LIVE,
	/** An M3U or PLS playlist, replaced by its tracks when the list is expanded. */
	PLAYLIST;

	/** The type named by a track-type string ("file", "live" or "playlist"). */
	public static TrackType parse(String type) {
		return valueOf(type.trim().toUpperCase(Locale.US));
	}

	public boolean isLiveStream() {
		return this == LIVE;
	}
}
