/*
 * Passes a download dialog's result to Audio272853.access$3300 with the captured activity and
 * audio item; on failure with error type -3 or -1 it keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev341420.app748147;

final class Audio272853$16 implements DialogListeners.DownloadListener 
{
	final Audio272853 activity;
	final AudioItem audioItem;
	
	Audio272853$16(Audio272853 audio272853, AudioItem audioItem) 
	{
		activity = audio272853;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onResult(DialogResult dialogResult) 
	{
		Audio272853.access$3300(activity, audioItem, dialogResult);
	}
	
	@Override
	public final void onFailure(String html, int errorType) 
	{
		if (errorType == -3 || errorType == -1) 
		{
			activity.lastBadHtml = html;
		}
	}
}
