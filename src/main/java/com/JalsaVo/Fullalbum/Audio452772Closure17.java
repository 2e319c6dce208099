package com.JalsaVo.Fullalbum;

final class Audio452772Closure17
implements InfoCallback
{
	Audio452772Closure17(Audio452772 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackMetadata metadata)
	{
		this.owner.removeDialog(3); // wait dialog
		Audio452772.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Set the text placed in the Track Info dialog
		if ((metadata != null)) {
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
		Audio452772.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio452772.access$5500(this.owner);
		this.owner.showDialog(2); // track info dialog
	}

	final Audio452772 owner;
	final AudioItem item;
}
