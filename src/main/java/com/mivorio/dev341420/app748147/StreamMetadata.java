package com.mivorio.dev341420.app748147;

/**
 * A stream server's statistics, as StreamInfoTask2 reads them from its status page.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * 0 when the server has no source (offline), otherwise 1.
     */
    final int status;

    final int currentListeners;

    final int uniqueListeners;

    final int peakListeners;

    final int maxListeners;

    /**
     * In kbit/s.
     */
    final int bitrate;

    private final String songTitle;

    StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The song now playing; "" when none, never null.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The one "no statistics" instance. Callers compare with it by reference.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }
}
