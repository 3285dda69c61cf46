/*
 * Closes dialog 3 and shows a toast saying track info could not be retrieved, using the owner as
 * context.
 */
package com.mivorio.dev341420.app748147;

import android.widget.Toast;

final class Audio272842$19
    implements Runnable
{

    final Audio272842 owner;

    Audio272842$19(Audio272842 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
