/*
 * Shows track info using only the item: removes dialog 3, blanks artist, album, year and
 * shoutcast, copies the title and description, marks showingTrackInfo and shows dialog 2; unlike
 * $17, access$5500 runs before the fields are filled.
 */
package com.mivorio.dev341420.app748147;

final class Audio272839$18 implements Runnable {
    final Audio272839 this$0;
    final AudioItem val$item;

    Audio272839$18(Audio272839 audio272839, AudioItem audioitem) {
        this.this$0 = audio272839;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio272839.access$5300(this.this$0);
        Audio272839.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio272839.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
