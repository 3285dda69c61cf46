/*
 * Fills the track-info fields from a TrackInfo result. The title and description always come from
 * the item, and the result supplies artist, album and year. It then loads the views, marks track
 * info as showing, hides the views, and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class TrackInfoCallbackHandler implements TrackInfoListener {
    final Audio272732 audio;
    final AudioItem item;
	
    TrackInfoCallbackHandler(Audio272732 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo lastTrackInfo) {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // track.
        if (lastTrackInfo != null) {
            audio.trackInfoArtist = lastTrackInfo.artist;
            audio.trackInfoAlbum = lastTrackInfo.album;
            audio.trackInfoYear = lastTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.loadTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.hideTrackInfoViews();
        audio.showDialog(2);
    }
}
