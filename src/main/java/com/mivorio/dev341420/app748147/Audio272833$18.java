package com.mivorio.dev341420.app748147;

final class Audio272833$18 implements Runnable {
    final Audio272833 activity;
    final AudioItem audioItem;

    Audio272833$18(Audio272833 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Shows only the item's own title and description, with artist, album, year and Shoutcast
     * blank. prepareTrackInfoDialog runs here before the fields are reset.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
