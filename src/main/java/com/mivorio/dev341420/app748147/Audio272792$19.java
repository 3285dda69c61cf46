/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272792$19
implements Runnable {
    final Audio272792 activity;

    Audio272792$19(Audio272792 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
