/*
 * Shows track info for an item without lookup data: it closes dialog 3, fills only the title and
 * description, blanks the other fields, and shows dialog 2. Unlike the listener path, the state is
 * reset before the fields are set.
 */
package com.mivorio.dev341420.app748147;

final class Audio270241$18 implements Runnable {
	final Audio270241 owner;
	final AudioItem item;

	Audio270241$18(Audio270241 initOwner, AudioItem initItem) {
		this.owner = initOwner;
		this.item = initItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
