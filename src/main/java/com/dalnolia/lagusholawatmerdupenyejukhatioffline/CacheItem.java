package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * One entry of an {@link AudioCacheMap}: a download and the file it is kept in.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    /** The file the item is downloaded to, or "" when none is assigned. */
    public String path = "";
    public boolean cached;
    public int progress;

    /** An item that is not in any cache. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
