/*
 * Callback that copies a TrackInfo result into the activity's track-info fields, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item.
 */
package com.mivorio.dev341420.app748147;

final class Audio272792$17
implements TrackInfoListener {
    final Audio272792 activity;
    final AudioItem item;

    Audio272792$17(Audio272792 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings instead of keeping
        // values from before.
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
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
