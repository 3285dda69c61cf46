/*
 * Download listener bound to one audio item and its activity: results are passed on to the
 * activity's track info display, and only certain status codes store the returned text on the
 * activity.
 */
package com.mivorio.dev341420.app748147;

final class Audio272851$16 implements DialogListeners.DownloadListener {

        final AudioItem item;
        final Audio272851 activity;

                Audio272851$16(Audio272851 audio, AudioItem audioItem) {
                        activity = audio;
                        item = audioItem;
                }

                @Override
                public final void onResult(DialogResult dialogResult) {
                        activity.showTrackInfo(item, dialogResult);
                }

                @Override
                public final void onStatus(String badHtml, int code) {
					// only these codes keep the returned text
					switch (code) {
						// Any other code, zero included, leaves lastBadHtml holding whatever it
						// held before.
						case -3:
							// fall through
						case -1:
							activity.lastBadHtml = badHtml;
							break;
					}
				}
        }
