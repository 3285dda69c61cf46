/*
 * Fills the activity's track-info fields from a looked-up TrackInfo, or blanks artist, album and
 * year when none came back, then refreshes the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class Audio272844$17 implements TrackInfoListener {
    final Audio272844 audio;
    final AudioItem item;

    Audio272844$17(Audio272844 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // Clears earlier values first; title and description come from the item whether or not
        // track info was found.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
