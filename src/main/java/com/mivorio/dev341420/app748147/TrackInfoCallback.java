/*
 * Listener that, when track info arrives, closes the progress dialog, clears the pending request
 * on audio, copies artist, album and year from info or blanks them when info is null, takes title
 * and description from the item, and shows the track-info dialog.
 */
package com.mivorio.dev341420.app748147;

final class TrackInfoCallback implements TrackInfoListener {
	// Member fields
	final AudioItem item;
	final Audio272824 audio;
	// Constructor
	TrackInfoCallback(Audio272824 audio, AudioItem view) {
		this.audio  = audio;
		this.item = view;	
	}
	// Listener methods
	final public void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3); // progress dialog
		audio.metadataLoader = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum  = info.album;
			audio.trackInfoYear   = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast  = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2); // track info dialog
	}
}
