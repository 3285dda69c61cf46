/*
 * Removes dialog 3 and shows dialog 2 for an item with no fetched track info: only the item's
 * title and description are filled, and every other field is set empty.
 */
package com.mivorio.dev341420.app748147;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class NoTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio272837 activity;

    NoTrackInfoRunnable(final Audio272837 audio272837, final AudioItem item) {
        activity = audio272837;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Audio272837.resetTrackInfo(activity);
        Audio272837.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The views are refreshed from the fields before the dialog is shown, so it displays this
        // item's values.
        Audio272837.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
