package com.JalsaVo.Fullalbum;

final class Audio452762Closure18 implements Runnable {
    
    final Audio452762 owner;
    final AudioItem item;
    
    Audio452762Closure18(Audio452762 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run()
    {
        this.owner.removeDialog(3);
        Audio452762.access$5300(this.owner);
        Audio452762.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio452762.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
