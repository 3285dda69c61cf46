/*
 * Fills Audio272474's track-info fields once track info for an AudioItem arrives, then shows
 * dialog 2 after removing dialog 3 and resetting the blink. Title and description come from the
 * item, while artist, album and year come from the info and are blanked when it is null.
 */
package com.mivorio.dev341420.app748147;

final class Audio272474$17 implements TrackInfoCallback
{
	final Audio272474 audio;
	final AudioItem item;
	
	Audio272474$17(Audio272474 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.resetBlink();
		
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		audio.showingTrackInfo = true;
		
		audio.startRefreshProgress();
		
		audio.showDialog(2);
	}
}
