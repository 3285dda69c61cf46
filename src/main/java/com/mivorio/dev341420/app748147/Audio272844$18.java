/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and the shoutcast field, after removing dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class Audio272844$18 implements Runnable {
    final Audio272844 audio;
    final AudioItem item;

    Audio272844$18(Audio272844 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set before showDialog(2) is called.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
