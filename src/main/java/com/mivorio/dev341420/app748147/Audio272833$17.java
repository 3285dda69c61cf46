/*
 * Handles a track info result for one audio item by closing dialog 3, filling the activity's track
 * info fields and opening dialog 2. The item supplies the title and description. Artist, album and
 * year come from the result, or become empty strings when it is null.
 */
package com.mivorio.dev341420.app748147;

final class Audio272833$17 implements TrackInfoListener {
    final Audio272833 activity;
    final AudioItem audioItem;

    Audio272833$17(Audio272833 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Runs after the fields and views are filled, so the dialog is prepared with the new
        // values.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
