package com.JalsaVo.Fullalbum;

/** Receives, on the main thread, the tags ArtworkLoadTask or StreamInfoTask read. */
interface InfoCallback {

	/** @param metadata the track's tags, null when none could be read */
	void onInfo(TrackMetadata metadata);
}
