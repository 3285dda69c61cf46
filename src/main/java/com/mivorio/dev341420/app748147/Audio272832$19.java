package com.mivorio.dev341420.app748147;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast.
 */
final class Audio272832$19 implements Runnable {
	Audio272832$19(Audio272832 audio272832) {
		_audio$tag = audio272832;
	}

	final Audio272832 _audio$tag;

	@Override
	public final void run() {
		_audio$tag.removeDialog(3);
		Toast.makeText(_audio$tag, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
