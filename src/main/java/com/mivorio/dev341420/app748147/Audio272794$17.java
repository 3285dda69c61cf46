/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills Audio272794's track-info
 * fields from the item and the returned TrackInfo, then shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272794$17 implements TrackInfoListener {

	final Audio272794 this$0;
	final AudioItem item;
	
	Audio272794$17(Audio272794 this$0, AudioItem item) {	
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio272794.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year with empty strings, while the title and
		// description still come from the item.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio272794.access$5100(this$0);
		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		this$0.showingTrackInfo = true;
		Audio272794.access$5500(this$0);
		this$0.showDialog(2);
	}
}
