/*
 * Fills the track-info fields of Audio272850 for one AudioItem and opens dialog 2 in place of
 * dialog 3. The title and description come from the item, and artist, album and year come from the
 * callback. The outer helper calls run in a set order around these assignments.
 */
package com.mivorio.dev341420.app748147;

final class Audio272850$17 implements TrackInfoCallback {
	final Audio272850 this$0;
	final AudioItem val$item;

	Audio272850$17(Audio272850 audio272850, AudioItem audioitem) {
		this.this$0 = audio272850;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio272850.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio272850.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio272850.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
