/*
 * Runnable that shows the track-info dialog with only the item's title and description, as
 * resetTrackInfo clears the rest, with artist, album, year and shoutcast fields set empty.
 */
package com.mivorio.dev341420.app748147;

final class Audio272792$18
implements Runnable {
    final Audio272792 activity;
    final AudioItem item;

    Audio272792$18(Audio272792 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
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
