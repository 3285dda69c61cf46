/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272840$19 implements Runnable {
    final Audio272840 outer;
    
    Audio272840$19(final Audio272840 outer) {
      super();
      this.outer = outer;
    }
    
    @Override
    public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
  }
