/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272849$19 implements Runnable {
    final Audio272849 activity;

    Audio272849$19(Audio272849 audio272849) {
        this.activity = audio272849;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
