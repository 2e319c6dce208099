package com.JalsaVo.Fullalbum;

final class Audio452767Closure17 implements InfoCallback {
    
    final Audio452767 owner;
    final AudioItem item;
    
    Audio452767Closure17(Audio452767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onInfo(TrackMetadata metadata)
    {
        this.owner.removeDialog(3);
        Audio452767.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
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
        Audio452767.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio452767.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
