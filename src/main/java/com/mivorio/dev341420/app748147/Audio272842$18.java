/*
 * Shows the track-info dialog for the captured AudioItem using only its title and description,
 * with artist, album, year and shoutcast cleared to empty strings.
 */
package com.mivorio.dev341420.app748147;

final class Audio272842$18 implements Runnable {
    final AudioItem item;
    final Audio272842 owner;

    Audio272842$18(final Audio272842 audio, final AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissTrackInfo();
        // Here the refresh runs before the fields are assigned below, unlike the TrackInfo
        // listener.
        owner.refreshTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepTrackInfoImage();
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
