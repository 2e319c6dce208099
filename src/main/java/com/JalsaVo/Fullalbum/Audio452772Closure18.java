package com.JalsaVo.Fullalbum;

final class Audio452772Closure18
implements Runnable
{
	Audio452772Closure18(Audio452772 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3); // wait dialog
		Audio452772.access$5300(this.owner);
		Audio452772.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio452772.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2); // track info dialog
	}

	final Audio452772 owner;
	final AudioItem item;
}
