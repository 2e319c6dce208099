/*
 * Handles the metadata result for one AudioItem: it removes dialog 3 and clears the owner's
 * track-info task, then fills the owner's track-info fields from the item and the metadata. It
 * then resets the scroll, flags track info as shown, clears the pending request and shows dialog
 * 2.
 */
package com.JalsaVo.Fullalbum;

final class Audio452762MetadataListener implements InfoCallback {
    
    final Audio452762 owner;
    final AudioItem item;
    
    Audio452762MetadataListener(Audio452762 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onInfo(TrackMetadata metadata)
    {
        this.owner.removeDialog(3);
        Audio452762.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year, so values left from an earlier track are
        // not shown.
        if (metadata == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        } else {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio452762.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio452762.clearPendingTrackInfo(this.owner);
        this.owner.showDialog(2);
    }
}
