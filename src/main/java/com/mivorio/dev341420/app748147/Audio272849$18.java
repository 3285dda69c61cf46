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
        // Here access$5500 runs before the fields are filled.
        this.activity.removeDialog(3);
        Audio272849.access$5300(this.activity);
        Audio272849.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio272849.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
