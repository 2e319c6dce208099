package com.JalsaVo.Fullalbum;

final class Audio452762Closure16 implements HtmlFetchTask.ResultListener {
    
    final Audio452762 owner;
    final AudioItem item;
    
    Audio452762Closure16(Audio452762 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info)
    {
        Audio452762.access$3300(this.owner, this.item, info);
    }
    
    @Override
    public void onFailure(String html, int code)
    {
        if (code == -3 ? true : code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
