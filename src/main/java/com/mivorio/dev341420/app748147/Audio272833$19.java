/*
 * Closes dialog 3 and shows unable_to_get_track_info as a toast, where 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272833$19 implements Runnable {
    final Audio272833 activity;

    Audio272833$19(Audio272833 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
