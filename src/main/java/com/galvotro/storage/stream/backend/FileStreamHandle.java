/*
 * Buffers records for one append-only file and writes them out as gzip members. write() appends a
 * varint length and the bytes to an in-memory buffer, and returns a ref made of the file offset
 * where the next member will start plus the record's position inside the uncompressed buffer.
 * flush() compresses the whole buffer as one member at that offset and clears it. read() flushes
 * first, then skips to the member and to the record inside it. All access synchronizes on the
 * handle, which keeps the buffer and the file offset in step.
 */
package com.galvotro.storage.stream.backend;

import com.google.protobuf.ByteString;
import com.galvotro.event.util.ProtobufUtil;
import com.galvotro.logger.Logger;
import com.galvotro.storage.stream.OpenFrame;
import com.galvotro.storage.stream.StreamRef;
import com.galvotro.storage.util.IoStreams;
import com.galvotro.storage.util.OffsetOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;

public class FileStreamHandle {
    private final static Logger log = Logger.getLogger();

    /*package*/ final File file;
    private final     OffsetOutputStream out;
    private final     ByteArrayOutputStream buf;

    FileStreamHandle(File file) {
        this.file = file;
        File parentDir = file.getParentFile();
        if (!(parentDir.isDirectory() || parentDir.mkdirs())) {
            log.warn("unable to mkdirs: " + parentDir);
        }
        // The file opens in append mode, so counting starts from its existing length and block
        // positions become absolute file positions.
        long offset = file.exists() ? file.length() : 0;
        OutputStream os;
        try {
            os = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException("unable to create file: " + file, e);
        }
        os = new BufferedOutputStream(os);
        this.out = new OffsetOutputStream(os, offset);
        this.buf = new ByteArrayOutputStream(8192);
    }

    synchronized StreamRef write(OpenFrame<FileStreamHandle> frame, ByteString value) {
        // Every record written before the next flush shares this block start, because out only
        // advances when flush writes a member; StreamRef stores it as an int, hence the limit.
        long block = out.getOffset();
        if (block > Integer.MAX_VALUE) {
            throw new IllegalStateException("block start position is too large ("+block+") at handle: " + frame.handle);
        }
        // Position in the uncompressed block, e.g. a first 3-byte record takes 1 varint byte plus
        // 3, so the next record gets offset 4.
        int offset = buf.size();
        try {
            ProtobufUtil.writeRawVarint32(buf, value.size());
            value.writeTo(buf);
        } catch (IOException e) {
            throw new UncheckedIOException("unable to write to buf", e);
        }
        log.trace(() -> "wrote +" + offset + ": " + value.size() + " bytes");
        return new StreamRef(frame.hash, (int) block, offset);
    }

    synchronized void flush() {
        // An empty buffer writes nothing, so no empty gzip member is added to the file.
        if (buf.size() > 0) {
            byte[] block = buf.toByteArray();
            GZIPOutputStream gzout;
            try {
                // Writes one gzip member per flush. The close shield keeps the file stream open
                // when close() finishes the member and ends the deflater.
                gzout = new GZIPOutputStream(CloseShieldOutputStream.wrap(out));
            } catch (IOException e) {
                throw new UncheckedIOException("unable to create gzip output stream", e);
            }
            try {
                gzout.write(block);
                gzout.close();
                // Pushes the buffered bytes through to the file, so a read through a separate
                // FileInputStream sees them.
                out.flush();
            } catch (IOException e) {
                throw new UncheckedIOException("could not write block to output stream", e);
            }
            buf.reset();
        }
    }

    synchronized ByteString read(StreamRef ref) {
        // A ref into the still-buffered block points at the current end of the file, so the block
        // must be written before it can be read.
        flush();
        try (FileInputStream fis = new FileInputStream(file)) {
            IoStreams.skip(fis, ref.block);
            try (GZIPInputStream gzis = new GZIPInputStream(fis)) {
                // The inner offset counts decompressed bytes from the member start; the varint
                // length read next bounds the copy to exactly one record.
                IoStreams.skip(gzis, ref.offset);
                int recordLen = ProtobufUtil.readRawVarint32(gzis);
                BoundedInputStream bis = new BoundedInputStream(gzis, recordLen);
                return ByteString.readFrom(bis);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("trouble reading ref (" + ref + "): " + this, e);
        }
    }

    synchronized void close() {
        try {
            flush();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                log.warn("unable to close handle: " + this, e);
            }
        }
    }

    @Override
    public String toString() {
        return "FileStreamHandle{" + "file=" + file + '}';
    }
}
