package com.mivorio.dev341420.app748147;

/**
 * Fills the owner's track fields for one item, then puts them in the dialog views and shows dialog 2.
 */
final class TrackTagListener implements TrackInfoListener {

    final Audio272743 owner;

    final AudioItem item;

    TrackTagListener(Audio272743 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tInfo) {
        // All fields are assigned before updateTrackInfoViews, so it shows this item's values, not
        // those of an earlier item.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no track info, the artist, album and year become empty strings, never null.
        if (tInfo != null) {
            owner.trackInfoArtist = tInfo.artist;
            owner.trackInfoAlbum = tInfo.album;
            owner.trackInfoYear = tInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
