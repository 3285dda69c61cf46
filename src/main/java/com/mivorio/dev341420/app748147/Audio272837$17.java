/*
 * Fills the activity's track-info fields for one item, then removes dialog 3 and shows dialog 2;
 * title and description always come from the item, and the rest comes from the TrackInfo.
 */
package com.mivorio.dev341420.app748147;

/**
 * Shows the track info dialog once track info has been retrieved.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
    final AudioItem item;
    final Audio272837 activity;

    TrackInfoLoadListener(final Audio272837 audio272837, final AudioItem item) {
        activity = audio272837;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        activity.removeDialog(3);

        // Resetting first clears values left over from a track shown earlier.
        Audio272837.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio272837.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio272837.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
