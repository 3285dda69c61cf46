/*
 * Removes dialog 3 from the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio269822$19 implements Runnable {
   final Audio269822 activity;

   Audio269822$19(Audio269822 activity) {
      this.activity = activity;
   }

   public final void run() {
      this.activity.removeDialog(3);
      Audio269822 activity = this.activity;
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
