/*
 * Fills the activity's track-info fields for one AudioItem and opens dialog 2. It first removes
 * dialog 3 and resets the fields. The title and description come from the item, artist, album and
 * year come from trackInfo, and shoutcast is always blank. Views are updated before
 * prepareTrackInfoDialog runs.
 */
package com.mivorio.dev341420.app748147;

final class Audio272849$17 implements TrackInfoListener {
    final Audio272849 activity;
    final AudioItem item;

    Audio272849$17(Audio272849 audio272849, AudioItem audioItem) {
        this.activity = audio272849;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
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
