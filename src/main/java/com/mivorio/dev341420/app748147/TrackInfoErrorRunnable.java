/*
 * Runnable that removes dialog 3 from an activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev341420.app748147;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Activity owner;

    TrackInfoErrorRunnable(Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
