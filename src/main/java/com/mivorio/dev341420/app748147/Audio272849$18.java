package com.mivorio.dev341420.app748147;

final class Audio272849$18 implements Runnable {
    final Audio272849 activity;
    final AudioItem item;

    Audio272849$18(Audio272849 audio272849, AudioItem audioItem) {
        this.activity = audio272849;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // This is the path with no track info, so artist, album, year and shoutcast are blanked.
        // Here prepareTrackInfoDialog runs before the fields are filled.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
