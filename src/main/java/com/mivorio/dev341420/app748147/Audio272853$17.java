/*
 * Fills the activity's track-info fields for the captured audio item: title and description from
 * the item, artist, album and year from the result or empty when it is null, trackInfoShoutcast
 * always empty; it then marks track info as showing and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class Audio272853$17 implements TrackInfoListener 
{
	final Audio272853 activity;
	final AudioItem audioItem;
	
	Audio272853$17(Audio272853 audio272853, AudioItem audioItem) 
	{
		activity = audio272853;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		activity.removeDialog(3);
		Audio272853.access$5300(activity);
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) 
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else 
		{
			activity.trackInfoArtist = "" ;
			activity.trackInfoAlbum = "" ;
			activity.trackInfoYear = "" ;
		}
		activity.trackInfoShoutcast = "" ;
		activity.trackInfoDescription = audioItem.description;
		Audio272853.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio272853.access$5500(activity);
		activity.showDialog(2);
		
	}
}
