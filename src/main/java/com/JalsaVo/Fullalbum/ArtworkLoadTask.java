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
		try (AssetFileDescriptor file = files[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackMetadata.read(retriever);
		} catch (IOException | RuntimeException e) { // not a file the retriever can read
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onInfo(metadata);
	}
}
