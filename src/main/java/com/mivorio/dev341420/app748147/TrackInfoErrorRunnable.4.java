/*
 * Closes dialog 3 on the Audio272838 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable{
	final Audio272838 audio;

	TrackInfoErrorRunnable (final Audio272838 audio) {
		this.audio = audio;
	}

	@Override
	public final void run () {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
