/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be fetched, using
 * the owner as the context.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272475$19
  implements Runnable
{
  final Audio272475 owner;

  Audio272475$19(Audio272475 paramAudio272475)
  {
    this.owner = paramAudio272475;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
