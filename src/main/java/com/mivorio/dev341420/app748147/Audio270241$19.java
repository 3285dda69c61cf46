/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio270241$19 implements Runnable {
	final Audio270241 owner;

	Audio270241$19(Audio270241 initOwner) {
		this.owner = initOwner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast t = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}
}
