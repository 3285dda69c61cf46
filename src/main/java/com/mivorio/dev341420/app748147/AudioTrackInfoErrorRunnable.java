/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
  AudioTrackInfoErrorRunnable(final Audio272858 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    // audio serves as the Context for the toast.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  /*=============================[Fields]===========================*/

  private final Audio272858 audio;
}
