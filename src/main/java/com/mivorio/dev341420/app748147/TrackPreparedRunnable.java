/*
 * Shows track info for an AudioItem using only its title and description. It closes dialog 3,
 * removes the wait and error runnables, clears artist, album, year and shoutcast to empty strings,
 * then opens dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class TrackPreparedRunnable implements Runnable {
	final Audio272838 audio;
	final AudioItem item;

	TrackPreparedRunnable(final Audio272838 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.removeInfoWaitRunnable ();
		audio.removeInfoErrorRunnable();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.determineStreamTypeTitle();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
