/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272793$19 implements Runnable {
    final Audio272793 owner;

    Audio272793$19(final Audio272793 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
