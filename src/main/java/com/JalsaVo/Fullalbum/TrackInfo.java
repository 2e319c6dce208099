package com.JalsaVo.Fullalbum;

/** A SHOUTCAST server's status (its 7.html page): listener counts, bitrate and the song it plays now. */
final class TrackInfo {

	private static final TrackInfo NONE = new TrackInfo(0, 0, 0, 0, 0, 0, "");

	/** 1 when the server is broadcasting, 0 when its source is down. */
	final int status;
	final int currentListeners, peakListeners, maxListeners, uniqueListeners, bitrate;
	private final String streamTitle;

	TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The one "no info" result, which the screens tell apart by identity. */
	static TrackInfo none() {
		return NONE;
	}

	/** The song now playing, "" when the server names none. */
	String getStreamTitle() {
		return streamTitle;
	}
}
