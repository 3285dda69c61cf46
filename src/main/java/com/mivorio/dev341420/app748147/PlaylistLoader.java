package com.mivorio.dev341420.app748147;

/**
 * Holder of the cache status listener. It declares no method of its own, so AudioCacheService
 * implements it without adding any.
 */
public interface PlaylistLoader {

    interface Listener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}
