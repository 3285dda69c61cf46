/*
 * Fills the owner's track-info fields from the captured AudioItem and the received TrackInfo, then
 * shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class Audio272842$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio272842 owner;

    Audio272842$17(final Audio272842 audio, final AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.dismissTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepTrackInfoImage();
        owner.showingTrackInfo = true;
        
        // Refresh runs after all fields are set, so the dialog gets this track's values.
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
    }
}
