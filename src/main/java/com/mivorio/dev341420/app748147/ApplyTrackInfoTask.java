/*
 * Runnable that closes the progress dialog, clears the pending metadata request on audio and fills
 * its track-info fields from the item alone, leaving artist, album, year and shoutcast blank, then
 * shows the track-info dialog.
 */
package com.mivorio.dev341420.app748147;

final class ApplyTrackInfoTask implements Runnable
{		
	final AudioItem item;
	final Audio272824 audio;
	// Constructor
	ApplyTrackInfoTask(Audio272824 audio, AudioItem view) {
		this.audio  = audio;
		this.item = view;	
	}
	final public void run() {
		audio.removeDialog(3); // progress dialog
		audio.metadataLoader = null;
		audio.pendingItem = null;
		audio.trackInfoTitle      = item.title;
		audio.trackInfoArtist     = "";
		audio.trackInfoAlbum      = "";
		audio.trackInfoYear       = "";
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2); // track info dialog
	}
}
