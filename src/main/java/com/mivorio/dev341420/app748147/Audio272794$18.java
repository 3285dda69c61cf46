/*
 * Runnable that shows track info for one AudioItem without looked-up details: it removes dialog 3,
 * takes title and description from the item, blanks the other track-info fields and shows dialog
 * 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272794$18 implements Runnable {

	final Audio272794 this$0;
	final AudioItem item;
	
	Audio272794$18(Audio272794 this$0, AudioItem item) {	
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio272794.access$5300(this$0);
		Audio272794.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio272794.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
