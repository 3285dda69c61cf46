/*
 * Receives the track-info lookup for one AudioItem. It closes dialog 3, stops the blink timer,
 * fills the owner's track-info fields from the result and the item, refreshes the list and shows
 * dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class AudioTrackInfoCallback implements TrackInfoListener {

	final Audio272828 owner;
	
	final AudioItem item;

	AudioTrackInfoCallback(Audio272828 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.blinkTimer.stop();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so the values from the previously shown
		// item are not kept.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;							
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		owner.showDialog(2);
	}
}
