/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272794$19 implements Runnable {

	final Audio272794 this$0;
	
	Audio272794$19(Audio272794 this$0) {	
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
