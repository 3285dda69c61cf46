/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272832$19 implements Runnable {
	Audio272832$19(Audio272832 audio272832) {
		activity = audio272832;
	}

	final Audio272832 activity;

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
