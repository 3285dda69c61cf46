/*
 * Dismisses dialog 3 and tells the user track info was unavailable, using toast duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio272820 owner;
    
	UnableToGetTrackInfoRunnable(Audio272820 outer)
    {
        owner = outer;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
