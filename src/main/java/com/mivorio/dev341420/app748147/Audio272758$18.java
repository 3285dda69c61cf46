/*
 * Runnable that removes dialog 3, fills the activity's track info with only the item's title and
 * description, blanks every other field and shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272758$18 implements Runnable {
	final AudioItem item;
	final Audio272758 this$0;

	Audio272758$18(final Audio272758 activity, final AudioItem audioitem) {
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio272758.access$5300(this$0);
		Audio272758.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio272758.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
