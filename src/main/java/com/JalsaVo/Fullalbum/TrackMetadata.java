package com.JalsaVo.Fullalbum;

import android.media.MediaMetadataRetriever;

/** The tags of a recorded track (each null when the track has none). */
final class TrackMetadata {

	final String artist, album, year;

	private TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** The tags of the retriever's data source, or null when it has none of them. */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return artist == null && album == null && year == null ? null : new TrackMetadata(artist, album, year);
	}
}
