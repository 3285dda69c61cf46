/*
 * Removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class
Audio272855$19
implements Runnable
{
	final Audio272855 activity;

	Audio272855$19(Audio272855 audio272855)
	{
		activity = audio272855;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
