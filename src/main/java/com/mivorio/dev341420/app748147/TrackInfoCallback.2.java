/*
 * Fills the track-info fields of an Audio272838 from an AudioItem and the received TrackInfo, then
 * swaps dialog 3 for dialog 2 and removes the pending wait and error runnables.
 */
package com.mivorio.dev341420.app748147;

final class TrackInfoCallback implements TrackInfoListener{
	final Audio272838 audio;
	final AudioItem item;

	TrackInfoCallback(final Audio272838 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo info) {
		audio.removeDialog(3);
		audio.removeInfoWaitRunnable ();
		audio.trackInfoTitle = item.title;
		// With no info, the artist, album and year fields are set to empty strings.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.determineStreamTypeTitle();
		audio.showingTrackInfo = true;
		audio.removeInfoErrorRunnable();
		audio.showDialog(2);
	}
}
