/*
 * Runnable that shows track info from the item alone, with no fetched metadata: title and
 * description come from the item, while artist, album, year and shoutcast are blanked before
 * dialog 2 is shown.
 */
package com.JalsaVo.Fullalbum;

final class Audio452767ShowItemInfo implements Runnable {
    
    final Audio452767 owner;
    final AudioItem item;
    
    Audio452767ShowItemInfo(Audio452767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        Audio452767.clearTrackInfoTask(this.owner);
        // The pending request is cleared before the fields are filled, whereas the metadata
        // listener clears it last.
        Audio452767.clearPendingTrackInfo(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio452767.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
