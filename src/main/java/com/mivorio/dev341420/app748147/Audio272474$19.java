/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272474$19 implements Runnable
{
	final Audio272474 audio;
	
	Audio272474$19(Audio272474 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
