/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio272846 activity;

    TrackInfoErrorRunnable(Audio272846 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
