/*
 * Forwards a fetched TrackInfo, with its item, to the owner's showTrackInfo. On failure, only the
 * NO_STATUS_PAGE and NOT_A_STATUS_LINE codes record the URL in lastBadHtml; other codes are
 * ignored.
 */
package com.JalsaVo.Fullalbum;

final class Audio452767StatusPageListener implements HtmlFetchTask.ResultListener {
    
    final Audio452767 owner;
    final AudioItem item;
    
    Audio452767StatusPageListener(Audio452767 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info)
    {
        Audio452767.showTrackInfo(this.owner, this.item, info);
    }
    
    @Override
    public void onFailure(String url, int code)
    {
        if (code == HtmlFetchTask.NO_STATUS_PAGE || code == HtmlFetchTask.NOT_A_STATUS_LINE) {
            this.owner.lastBadHtml = url;
        }
    }
}
