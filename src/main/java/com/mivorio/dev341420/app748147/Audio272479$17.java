/*
 * Fills the owner's track-info fields for one item, using the result's artist, album and genre or
 * empty strings when the result is null, then sets showingTrackInfo and shows dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class Audio272479$17 implements TrackInfoCallback {
 	final Audio272479 owner;
	final AudioItem item;

	Audio272479$17 (Audio272479 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog(3);
		Audio272479.access$5300(owner);
		owner.infoTitle = item.title;
		if (result != null) {
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoGenre = result.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio272479.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio272479.access$5500(owner);
		owner.showDialog(2);
	}
}
