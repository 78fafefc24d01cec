/*
 * Copies an input stream to an output stream in 1024-byte chunks until end of stream. Neither
 * stream is flushed or closed.
 */
package com.calnetra.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCopier {

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[1024];
        while (true) {
            final int read = in.read(chunk);
            if (-1 == read) {
                break;
            }

            out.write(chunk, 0, read);
        }
    }
}
