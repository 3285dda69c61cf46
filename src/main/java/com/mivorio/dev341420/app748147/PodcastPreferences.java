/*
 * Reads the chosen PlayerType from the default shared preferences, with STREAM when nothing is
 * stored.
 */
package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listening settings kept in the app's default preferences. */
public final class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
