/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio269814$19
  implements Runnable
{
  final Audio269814 audio;

  Audio269814$19(Audio269814 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
