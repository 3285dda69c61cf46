package com.mivorio.dev341420.app748147;

/**
 * The tags read from a track. A tag the track does not carry stays "", never null, so callers can
 * put the fields straight into the dialog's text.
 */
final class TrackInfo {

    String title = "";

    String artist = "";

    String album = "";

    String year = "";

    String genre = "";

    String description = "";
}
