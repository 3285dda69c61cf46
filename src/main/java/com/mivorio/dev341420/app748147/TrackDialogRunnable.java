/*
 * Runnable that replaces one dialog with another showing an AudioItem's title and description,
 * blanking the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev341420.app748147;

final class TrackDialogRunnable implements Runnable {

    final Audio272743 owner;

    final AudioItem item;

    TrackDialogRunnable(Audio272743 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Unlike TrackTagListener, prepareTrackInfoDialog runs here before the fields are filled.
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
