package com.JalsaVo.Fullalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a recorded track at its URL and hands them to an InfoCallback. */
final class StreamInfoTask extends MetadataLoadTask<String, TrackMetadata> {

	private final InfoCallback callback;

	StreamInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(urls[0], new HashMap<String, String>());
				return TrackMetadata.read(retriever);
			} finally {
				retriever.release();
			}
		} catch (IOException | RuntimeException e) { // unreachable, or not a track the retriever can read
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onInfo(metadata);
	}
}
