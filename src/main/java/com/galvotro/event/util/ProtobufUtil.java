package com.galvotro.event.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Base-128 varints as protobuf writes them: seven bits a byte, lowest group first, the high bit
 * set on every byte but the last. For example, 300 is written as 0xAC 0x02.
 */
public class ProtobufUtil {

    public static void writeRawVarint64(ByteBuffer buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.put((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        buf.put((byte) value);
    }

    public static long readRawVarint64(ByteBuffer buf) {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = buf.get();
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("malformed varint64 at position " + buf.position());
    }

    public static void writeRawVarint32(OutputStream out, int value) throws IOException {
        // The unsigned shift writes a negative value in five bytes rather than looping forever.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public static int readRawVarint32(InputStream in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 7) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException("stream ended inside a varint");
            }
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("malformed varint32");
    }
}
