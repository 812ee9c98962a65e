package com.fenvetra.ee.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    /** Copies the input to the end into the output; returns the number of bytes copied. */
    public static long copy(final InputStream in, final OutputStream out) throws IOException {
        // Neither stream is closed; the caller owns both. The total is a long, so inputs over 2 GB
        // are still counted correctly.
        final byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        out.flush();
        return total;
    }
}
