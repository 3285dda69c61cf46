/*
 * Receives fetched TrackInfo for an AudioItem, takes title and description from the item and
 * artist, album and year from the info, then closes dialog 3, refreshes the activity's track views
 * and shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class TrackInfoLoadCallback implements TrackInfoListener {
    final Audio272846 activity;
    final AudioItem trackInfoTrack;

    TrackInfoLoadCallback(Audio272846 activity, AudioItem audioItem) {
        this.activity = activity;
        this.trackInfoTrack = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.trackInfoTrack.title;
        // A null info still shows the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.trackInfoTrack.description;
        Audio272846.refreshTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio272846.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
