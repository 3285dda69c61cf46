/*
 * Shows dialog 2 for an item without looked-up details: dialog 3 is removed, title and description
 * come from the item, and artist, album, genre and comment are left empty.
 */
package com.mivorio.dev341420.app748147;

final class Audio272479$18 implements Runnable{
 	final Audio272479 owner;
	final AudioItem item;

	Audio272479$18 (Audio272479 audio, AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio272479.access$5300(owner);
		Audio272479.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audio272479.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
