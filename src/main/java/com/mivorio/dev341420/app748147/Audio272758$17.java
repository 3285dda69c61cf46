/*
 * Track-info callback that removes dialog 3, stores the item's title and description with the
 * result's artist, album and year on the activity, clears the shoutcast field and shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272758$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio272758 this$0;

	Audio272758$17(final Audio272758 activity, final AudioItem audioitem) {
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio272758.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, while the title and description still come
		// from the item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio272758.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio272758.access$5500(this$0);
		this$0.showDialog(2);
	}
}
