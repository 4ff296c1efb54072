/*
 * Keeps each hash's records in one growing heap ByteBuf, each record a varint length followed by
 * its bytes. open() creates a buffer per hash on first use, write() appends at the writer index
 * and returns that index as the ref offset with block 0, and content() reads through a duplicate
 * so the shared buffer's indexes don't move. Nothing is released per frame; closing the backend
 * drops every buffer.
 */
package com.galvotro.storage.stream.backend;

import com.google.protobuf.ByteString;
import com.galvotro.event.util.ProtobufUtil;
import com.galvotro.logger.Logger;
import com.galvotro.storage.stream.OpenFrame;
import com.galvotro.storage.stream.StreamBackend;
import com.galvotro.storage.stream.StreamRef;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.input.BoundedInputStream;
import org.cliffc.high_scale_lib.NonBlockingHashMap;

public class InMemoryStreamBackend implements StreamBackend<ByteBuf> {

    private final static Logger                  log  = Logger.getLogger();
    private final        NonBlockingHashMap<Short, ByteBuf> bufs = new NonBlockingHashMap<>();

    @Override
    public String desc() {
        return "mem:0x" + Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public ByteBuf open(short hash) {
        ByteBuf buf = bufs.get(hash);
        if (buf == null) {
            buf = Unpooled.buffer(4096);
            // putIfAbsent keeps a single buffer per hash when two callers create one at once; the
            // loser adopts the winner's buffer.
            ByteBuf existingBuf = bufs.putIfAbsent(hash, buf);
            if (existingBuf != null) {
                log.warn("lost race initializing byte buffer for hash " + hash);
                buf = existingBuf;
            }
        }
        return buf;
    }

    @Override
    public synchronized StreamRef write(OpenFrame<ByteBuf> frame, ByteString content) {
        int offset = frame.handle.writerIndex();
        try {
            ProtobufUtil.writeRawVarint32(new ByteBufOutputStream(frame.handle), content.size());
        } catch (IOException e) {
            throw new UncheckedIOException("trouble writing length varint", e);
        }
        frame.handle.writeBytes(content.toByteArray());
        // Block is always 0 because nothing is compressed; the offset alone locates the record,
        // e.g. after a 3-byte record at 0 the next one starts at 4.
        return new StreamRef(frame.hash, 0, offset);
    }

    @Override
    public synchronized ByteString content(StreamRef ref) {
        ByteBuf buf = bufs.get(ref.hash);
        if (buf == null) {
            throw new IllegalArgumentException("unknown hash: " + ref.hash);
        }
        // A duplicate shares the bytes but has its own indexes, so moving the reader index here
        // leaves the stored buffer untouched for writers.
        buf = buf.duplicate().resetReaderIndex();
        buf.readerIndex(ref.offset);
        InputStream in = new ByteBufInputStream(buf);
        int length;
        try {
            length = ProtobufUtil.readRawVarint32(in);
        } catch (IOException e) {
            throw new UncheckedIOException("trouble reading varint length", e);
        }
        try {
            return ByteString.readFrom(new BoundedInputStream(in, length));
        } catch (IOException e) {
            throw new UncheckedIOException("couldn't read to byte string", e);
        }
    }

    @Override
    public void close(ByteBuf handle) {
        // nothing to release per handle
    }

    @Override
    public void close() throws Exception {
        // After clearing, content() throws IllegalArgumentException for any earlier ref, and
        // open() starts fresh buffers.
        bufs.clear();
    }
}
