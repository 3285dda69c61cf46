/*
 * When track info arrives for the captured item, removes dialog 3, fills the owner's trackInfo
 * fields, with title and description taken from the item, sets showingTrackInfo and shows dialog
 * 2, calling the owner's access helpers between these steps.
 */
package com.mivorio.dev341420.app748147;

final class Audio272839$17 implements TrackInfoListener {
    final Audio272839 this$0;
    final AudioItem val$item;

    Audio272839$17(Audio272839 audio272839, AudioItem audioitem) {
        this.this$0 = audio272839;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio272839.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio272839.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio272839.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
