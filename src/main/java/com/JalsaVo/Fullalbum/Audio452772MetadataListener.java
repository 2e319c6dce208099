/*
 * Fills the owning activity's track-info fields once metadata arrives, then swaps the wait dialog
 * for the track info dialog. Null metadata blanks artist, album and year; title and description
 * come from the audio item, and the shoutcast field is always cleared.
 */
package com.JalsaVo.Fullalbum;

final class Audio452772MetadataListener
implements InfoCallback
{
	Audio452772MetadataListener(Audio452772 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackMetadata metadata)
	{
		this.owner.removeDialog(3); // wait dialog
		Audio452772.clearTrackInfoTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Set the text placed in the Track Info dialog
		if (metadata != null) {
			this.owner.trackInfoArtist = metadata.artist;
			this.owner.trackInfoAlbum = metadata.album;
			this.owner.trackInfoYear = metadata.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio452772.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		Audio452772.clearPendingTrackInfo(this.owner);
		this.owner.showDialog(2); // track info dialog
	}

	final Audio452772 owner;
	final AudioItem item;
}
