/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * leaving the activity's track info fields unchanged.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272851$19 implements Runnable {

        final Audio272851 activity;

                Audio272851$19(Audio272851 audio) {
                        activity = audio;
                }

                @Override
                public final void run() {
                        activity.removeDialog(3);
                        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
        }
