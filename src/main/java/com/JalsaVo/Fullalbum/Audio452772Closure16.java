package com.JalsaVo.Fullalbum;

final class Audio452772Closure16 implements HtmlFetchTask.ResultListener
{
	Audio452772Closure16(Audio452772 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		Audio452772.access$3300(this.owner, this.item, info);
	}

	@Override
	public final void onFailure(String message, int code)
	{
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = message;
	}

	final Audio452772 owner;
	final AudioItem item;
}
