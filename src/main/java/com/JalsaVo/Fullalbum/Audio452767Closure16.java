package com.JalsaVo.Fullalbum;

final class Audio452767Closure16 implements HtmlFetchTask.ResultListener {
    
    final Audio452767 owner;
    final AudioItem item;
    
    Audio452767Closure16(Audio452767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info)
    {
        Audio452767.access$3300(this.owner, this.item, info);
    }
    
    @Override
    public void onFailure(String html, int code)
    {
        if (code == -3 ? true : code == -1) {
            this.owner.lastHtml = html;
        }
    }
}
