/*
 * Removes dialog 3 and shows the unable_to_get_track_info text in a toast; 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272839$19 implements Runnable {
    final Audio272839 this$0;

    Audio272839$19(Audio272839 audio272839) {
        this.this$0 = audio272839;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
