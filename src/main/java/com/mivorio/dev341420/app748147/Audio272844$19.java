/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272844$19 implements Runnable {
    final Audio272844 audio;

    Audio272844$19(Audio272844 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
