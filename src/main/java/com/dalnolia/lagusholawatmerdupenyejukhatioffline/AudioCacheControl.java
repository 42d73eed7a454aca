package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * What a bound client may ask of the audio cache, and the item settings it may change.
 */
public interface AudioCacheControl {
    String getCacheDirectory();

    CacheItem getItemInfo(String fromUri);

    boolean isItemAvailable(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemCached(String fromUri, boolean cached);
}
