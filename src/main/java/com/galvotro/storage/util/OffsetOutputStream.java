package com.galvotro.storage.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every write on and counts the bytes from the starting offset, so getOffset() is the
 * position of the next byte written.
 */
public class OffsetOutputStream extends FilterOutputStream {
    private long offset;

    public OffsetOutputStream(OutputStream out, long offset) {
        super(out);
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        offset++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        offset += len;
    }
}
