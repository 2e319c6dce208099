package com.JalsaVo.Fullalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a packaged track from its asset file (which it closes) and hands them to an InfoCallback. */
final class ArtworkLoadTask extends MetadataLoadTask<AssetFileDescriptor, TrackMetadata> {

	private final InfoCallback callback;

	ArtworkLoadTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				return TrackMetadata.read(retriever);
			} finally {
				retriever.release();
				file.close();
			}
		} catch (IOException | RuntimeException e) { // not a file the retriever can read
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onInfo(metadata);
	}
}
