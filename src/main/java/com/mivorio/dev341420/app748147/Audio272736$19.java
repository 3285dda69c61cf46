/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272736$19
  implements Runnable
{
  final Audio272736 owner;
  
  Audio272736$19(Audio272736 audio)
  {
    this.owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
