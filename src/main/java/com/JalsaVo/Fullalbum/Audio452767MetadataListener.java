/*
 * Handles the metadata result for one AudioItem: it removes dialog 3 and clears the owner's
 * track-info task, then fills the owner's track fields from the item and the metadata. It then
 * resets the scroll, flags track info as shown, clears the pending request and shows dialog 2.
 */
package com.JalsaVo.Fullalbum;

final class Audio452767MetadataListener implements InfoCallback {
    
    final Audio452767 owner;
    final AudioItem item;
    
    Audio452767MetadataListener(Audio452767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onInfo(TrackMetadata metadata)
    {
        this.owner.removeDialog(3);
        Audio452767.clearTrackInfoTask(this.owner);
        this.owner.trackTitle = this.item.title;
        // Null metadata blanks artist, album and year, so values left from an earlier track are
        // not shown.
        if (metadata == null) {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        } else {
            this.owner.trackArtist = metadata.artist;
            this.owner.trackAlbum = metadata.album;
            this.owner.trackYear = metadata.year;
        }
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Audio452767.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        Audio452767.clearPendingTrackInfo(this.owner);
        this.owner.showDialog(2);
    }
}
