/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272758$19 implements Runnable {
	final Audio272758 this$0;

	Audio272758$19(final Audio272758 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
