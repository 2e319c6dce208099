/*
 * Passes a fetched status-page result to the owner's showTrackInfo; on failure it records the URL
 * in lastBadHtml only for NO_STATUS_PAGE or NOT_A_STATUS_LINE, ignoring other codes.
 */
package com.JalsaVo.Fullalbum;

final class Audio452772StatusPageListener implements HtmlFetchTask.ResultListener
{
	Audio452772StatusPageListener(Audio452772 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		Audio452772.showTrackInfo(this.owner, this.item, info);
	}

	@Override
	public final void onFailure(String url, int code)
	{
		if ((code == HtmlFetchTask.NO_STATUS_PAGE) || (code == HtmlFetchTask.NOT_A_STATUS_LINE))
			this.owner.lastBadHtml = url;
	}

	final Audio452772 owner;
	final AudioItem item;
}
