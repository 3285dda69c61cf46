/*
 * Opens the track-info dialog 2 for one AudioItem with only the item's title and description,
 * clearing the artist, album, year and shoutcast fields after closing dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class Audio272850$18 implements Runnable {
	final Audio272850 this$0;
	final AudioItem val$item;

	Audio272850$18(Audio272850 audio272850, AudioItem audioitem) {
		this.this$0 = audio272850;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio272850.access$5300(this.this$0);
		Audio272850.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Unlike the callback path, this path calls access$5500 before the fields are filled, not
		// after showingTrackInfo is set.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio272850.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
