/*
 * Runnable that removes dialog 3 on owner and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio272752 owner;

  TrackInfoErrorRunnable(Audio272752 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
	  owner.removeDialog(3);
	  Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
