/*
 * Opens the track info dialog using only the audio item's title and description, with artist,
 * album, year and shoutcast blank. The running task and pending request are cleared and the scroll
 * reset before the dialog is shown.
 */
package com.JalsaVo.Fullalbum;

final class Audio452772ShowItemInfo
implements Runnable
{
	Audio452772ShowItemInfo(Audio452772 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3); // wait dialog
		Audio452772.clearTrackInfoTask(this.owner);
		Audio452772.clearPendingTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio452772.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2); // track info dialog
	}

	final Audio452772 owner;
	final AudioItem item;
}
