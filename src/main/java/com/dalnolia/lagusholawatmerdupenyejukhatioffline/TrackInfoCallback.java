package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * Given the tags read from a track, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
