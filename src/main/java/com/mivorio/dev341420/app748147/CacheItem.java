package com.mivorio.dev341420.app748147;

/**
 * The cache record of one track, keyed by its URI in an {@link AudioCacheMap}. fileName is the
 * name the map stores for the downloaded file; AudioCacheService.getPath turns it into a full path.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** Kept for offline use: the download finished and has not been deleted. */
    public boolean cached;
    public String fileName = "";

    /** A record for a URI the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
