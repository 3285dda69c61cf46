/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272813$19
  implements Runnable
{
  final Audio272813 audio;

  Audio272813$19(Audio272813 paramAudio272813)
  {
    audio = paramAudio272813;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
