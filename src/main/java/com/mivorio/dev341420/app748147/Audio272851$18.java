/*
 * Runnable that shows the track info popup for one item using only its title and description, with
 * artist, album, year and shoutcast text cleared.
 */
package com.mivorio.dev341420.app748147;

final class Audio272851$18 implements Runnable {

        final AudioItem item;
        final Audio272851 activity;

                Audio272851$18(Audio272851 audio, AudioItem audioItem) {
                        activity = audio;
                        item = audioItem;
                }

                @Override
                public final void run() {
                        // Dialog 3 is removed first, as in the other track info paths.
                        activity.removeDialog(3);
                        activity.stopTitleBlink();
                        // Here resetTrackInfo runs before the fields are assigned, whereas the
                        // track info callback calls it after showTrackInfoDialog.
                        activity.resetTrackInfo();
                        activity.trackInfoTitle = item.title;
                        activity.trackInfoArtist = "";
                        activity.trackInfoAlbum = "";
                        activity.trackInfoYear = "";
                        // clear shoutcast info and show the popup
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.showTrackInfoDialog();
                        activity.showingTrackInfo = true;
                        activity.showDialog(2);
                }
        }
