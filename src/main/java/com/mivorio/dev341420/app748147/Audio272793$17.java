/*
 * When track info arrives, this listener removes dialog 3, fills the owner's track-info fields
 * from the item and the result, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev341420.app748147;

final class Audio272793$17 implements TrackInfoListener {
    final Audio272793 owner;
    final AudioItem item;

    Audio272793$17(final Audio272793 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of failing.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path always leaves the shoutcast field empty.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
