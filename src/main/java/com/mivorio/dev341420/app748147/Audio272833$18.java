package com.mivorio.dev341420.app748147;

final class Audio272833$18 implements Runnable {
    final Audio272833 this$0;
    final AudioItem val$audioItem;

    Audio272833$18(Audio272833 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    /**
     * Shows only the item's own title and description, with artist, album, year and Shoutcast
     * blank. prepareTrackInfoDialog runs here before the fields are reset.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
