/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272479$19 implements Runnable {
 	final Audio272479 owner;

	Audio272479$19 (Audio272479 audio ) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
