/*
 * Fills the activity's track-info fields from an AudioItem alone, with artist, album, year and
 * shoutcast left blank, then refreshes the views and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio272846 activity;
    final AudioItem trackInfoTrack;

    ShowTrackInfoRunnable(Audio272846 activity, AudioItem audioItem) {
        this.activity = activity;
        this.trackInfoTrack = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Unlike TrackInfoLoadCallback, the dialog is prepared before the fields are set;
        // refreshTrackInfoViews then pushes the values into it.
        Audio272846.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.trackInfoTrack.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.trackInfoTrack.description;
        Audio272846.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
