package com.galvotro.storage.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IoStreams {

    /**
     * Skips exactly n bytes. InputStream.skip may skip fewer, so it is called until n are skipped;
     * when it skips none, one byte is read to tell a pause from the end of the stream.
     */
    public static void skip(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException("stream ended with " + n + " bytes left to skip");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
