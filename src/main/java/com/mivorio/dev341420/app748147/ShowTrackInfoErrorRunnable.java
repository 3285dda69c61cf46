/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio272732 audio;

    ShowTrackInfoErrorRunnable(Audio272732 audio2) {
        this.audio = audio2;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
