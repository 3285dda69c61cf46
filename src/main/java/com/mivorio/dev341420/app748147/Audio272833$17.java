package com.mivorio.dev341420.app748147;

final class Audio272833$17 implements TrackInfoListener {
    final Audio272833 this$0;
    final AudioItem val$audioItem;

    Audio272833$17(Audio272833 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (track != null) {
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
