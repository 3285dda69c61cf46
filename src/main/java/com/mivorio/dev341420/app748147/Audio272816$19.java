/*
 * Runnable that removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272816$19
  implements Runnable
{
  final Audio272816 owner;

  Audio272816$19(Audio272816 paramAudio272816)
  {
    this.owner = paramAudio272816;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
