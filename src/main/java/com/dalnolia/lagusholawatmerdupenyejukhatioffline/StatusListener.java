package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
