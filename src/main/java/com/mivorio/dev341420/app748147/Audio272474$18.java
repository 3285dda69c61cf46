/*
 * Shows the track-info dialog for an AudioItem with no extra info. It removes dialog 3, resets the
 * blink and starts progress refresh, then fills only the title and description from the item and
 * blanks the artist, album, year and shoutcast fields before showing dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272474$18 implements Runnable
{
	final Audio272474 audio;
	final AudioItem item;
	
	Audio272474$18(Audio272474 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetBlink();
		
		audio.startRefreshProgress();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfo();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
