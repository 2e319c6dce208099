/*
 * Runnable that shows track info from the item alone, with no fetched metadata: title and
 * description come from the item, while artist, album, year and shoutcast are blanked before
 * dialog 2 is shown.
 */
package com.JalsaVo.Fullalbum;

final class Audio452762ShowItemInfo implements Runnable {
    
    final Audio452762 owner;
    final AudioItem item;
    
    Audio452762ShowItemInfo(Audio452762 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        Audio452762.clearTrackInfoTask(this.owner);
        // The pending request is cleared before the fields are filled, whereas the metadata
        // listener clears it last.
        Audio452762.clearPendingTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio452762.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
