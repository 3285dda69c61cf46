/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3; artist,
 * album, year and shoutcast are cleared to empty strings.
 */
package com.mivorio.dev341420.app748147;

final class Audio272793$18 implements Runnable {
    final Audio272793 owner;
    final AudioItem item;

    Audio272793$18(final Audio272793 audio, final AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
