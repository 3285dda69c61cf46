package com.mivorio.dev341420.app748147;

/** How the audio service plays a track; the PLAYER_TYPE extra carries its ordinal (STREAM = 0). */
public enum PlayerType {
    STREAM
}
