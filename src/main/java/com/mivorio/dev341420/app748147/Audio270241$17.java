/*
 * Fills the owner's track-info fields from a lookup result, using the item's title and description
 * and blank artist, album and year when the result is null. It then closes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio270241$17 implements TrackInfoListener {
	final Audio270241 owner;
	final AudioItem item;

	Audio270241$17(Audio270241 initOwner, AudioItem initItem) {
		this.owner = initOwner;
		this.item = initItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// The reset comes after the views are updated and before the dialog is shown.
		owner.resetTrackInfoState();
		owner.showDialog(2);
	}
}
