package com.mivorio.dev341420.app748147;

/**
 * Fills the owner's track fields for one item, then persists them and shows dialog 2.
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
        // All fields are assigned before persistTrackInfo, so it stores this item's values, not
        // those left by revertTrackInfo.
        owner.removeDialog(3);
        owner.revertTrackInfo();
        owner.trackTitle = item.title;
        // With no track info, the artist, album and year become empty strings, never null.
        if (tInfo != null) {
            owner.trackArtist = tInfo.artist;
            owner.trackAlbum = tInfo.album;
            owner.trackYear = tInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.persistTrackInfo();
        owner.showingTrackInfo = true;
        owner.setTrackInfoSelection();
        owner.showDialog(2);
    }

}
