/*
 * Closes dialog 3 and shows a failure toast when track info cannot be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272817$19
  implements Runnable
{
  final Audio272817 owner;

  Audio272817$19(Audio272817 audio)
  {
    this.owner = audio;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
