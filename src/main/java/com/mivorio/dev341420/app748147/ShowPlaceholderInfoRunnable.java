/*
 * Fills the track-info fields from the item alone, using its title and description and leaving the
 * other fields empty. It then reloads the views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev341420.app748147;

final class ShowPlaceholderInfoRunnable implements Runnable {
    final Audio272732 audio;
    final AudioItem item;
    ShowPlaceholderInfoRunnable(Audio272732 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.hideTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.loadTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
