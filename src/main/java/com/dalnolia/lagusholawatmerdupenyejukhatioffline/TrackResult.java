package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

/**
 * A loaded track: where it is on this device, or null when it could not be had.
 */
final class TrackResult {
    final String path;

    TrackResult(String path) {
        this.path = path;
    }
}
