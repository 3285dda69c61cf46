/*
 * Fills the activity's track info fields for one item when track info arrives, then shows the info
 * popup; a null result still shows the popup with title and description but empty artist, album
 * and year.
 */
package com.mivorio.dev341420.app748147;

final class Audio272851$17 implements TrackInfoListener {
        final AudioItem item;
        final Audio272851 activity;

        Audio272851$17(Audio272851 audio, AudioItem audioItem) {
                activity = audio;
                item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
                // Dialog 3 is removed and title blinking is stopped before any field is set.
                activity.removeDialog(3);
                activity.stopTitleBlink();
                activity.trackInfoTitle = item.title;
                if (trackInfo != null) {
                        activity.trackInfoArtist = trackInfo.artist;
                        activity.trackInfoAlbum = trackInfo.album;
                        activity.trackInfoYear = trackInfo.year;
                } else {
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                }
                // clear shoutcast info and show the popup
                activity.trackInfoShoutcast = "";
                // Title and description always come from the item, not from trackInfo, whichever
                // branch ran.
                activity.trackInfoDescription = item.description;
                activity.showTrackInfoDialog();
                activity.showingTrackInfo = true;
                // reset after showing popup
                activity.resetTrackInfo();
                activity.showDialog(2);
        }
}
