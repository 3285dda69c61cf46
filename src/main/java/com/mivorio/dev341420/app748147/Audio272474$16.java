/*
 * Listens for stream metadata for one AudioItem and hands a result to Audio272474.showTrackInfo.
 * On error codes -3 or -1 it keeps the returned HTML in lastBadHtml; all other errors are ignored.
 */
package com.mivorio.dev341420.app748147;

final class Audio272474$16 implements StreamInfoTask2.ResultListener
{
	final Audio272474 audio;
	final AudioItem item;
	
	Audio272474$16(Audio272474 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamMetadata result)
	{
		audio.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
		{
			this.audio.lastBadHtml = html;
		}
	}
}
