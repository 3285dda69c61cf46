/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272853$19 implements Runnable 
{
	final Audio272853 activity;
	
	Audio272853$19(Audio272853 audio272853) 
	{
		activity = audio272853;
	}
	
	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
	
}
