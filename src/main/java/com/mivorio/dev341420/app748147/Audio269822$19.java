package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio269822$19 implements Runnable {
   final Audio269822 this$0;

   Audio269822$19(Audio269822 activity) {
      this.this$0 = activity;
   }

   public final void run() {
      this.this$0.removeDialog(3);
      Audio269822 activity = this.this$0;
      // Closes dialog 3 and shows the failure message with duration 1, Toast.LENGTH_LONG.
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }
}
