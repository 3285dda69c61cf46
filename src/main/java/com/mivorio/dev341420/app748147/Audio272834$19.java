/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272834$19
  implements Runnable
{
  final Audio272834 this$0;

  Audio272834$19(Audio272834 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
