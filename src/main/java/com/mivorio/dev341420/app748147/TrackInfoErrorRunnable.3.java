package com.mivorio.dev341420.app748147;

import android.widget.Toast;

/**
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio272828 owner;
	
	TrackInfoErrorRunnable(Audio272828 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
