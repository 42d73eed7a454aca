package com.dalnolia.lagusholawatmerdupenyejukhatioffline;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the files that the app reads and copies.
 */
final class StreamUtils {

    private StreamUtils() {
    }

    /** Copies what is left of the input to the output. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
