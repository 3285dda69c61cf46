/*
 * Runnable that closes the progress dialog on audio and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio272824 audio;	
	// Constructor
	TrackInfoErrorTask(Audio272824 audio) {
		this.audio  = audio;
	}
	final public void run() {
		audio.removeDialog(3); // progress dialog
		Toast.makeText(
			audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();			
	}
}
