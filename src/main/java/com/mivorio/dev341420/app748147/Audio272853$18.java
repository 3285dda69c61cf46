/*
 * Shows track info for the captured audio item without looked-up details: after removing dialog 3
 * it sets title and description from the item, leaves the other fields empty, marks track info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272853$18 implements Runnable 
{
	final Audio272853 activity;
	final AudioItem audioItem;
	
	Audio272853$18(Audio272853 audio272853, AudioItem audioItem) 
	{
		activity = audio272853;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Audio272853.access$5300(activity);
		Audio272853.access$5500(activity);
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "" ;
		activity.trackInfoAlbum = "" ;
		activity.trackInfoYear = "" ;
		activity.trackInfoShoutcast = "" ;
		activity.trackInfoDescription = audioItem.description;
		Audio272853.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		
	}
}
