/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272740$19
  implements Runnable
{
  final Audio272740 this$0;
  
  Audio272740$19(Audio272740 paramAudio272740)
  {
    this.this$0 = paramAudio272740;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
