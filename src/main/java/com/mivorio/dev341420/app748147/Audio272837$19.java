/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved; none of
 * the activity's track-info fields are touched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

/**
 * Reports that track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio272837 activity;

    TrackInfoErrorRunnable(final Audio272837 audio272837) {
        activity = audio272837;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
