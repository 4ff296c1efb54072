package com.galvotro.storage.stream.backend;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.protobuf.ByteString;
import com.galvotro.logger.Logger;
import com.galvotro.storage.stream.OpenFrame;
import com.galvotro.storage.stream.StreamBackend;
import com.galvotro.storage.stream.StreamRef;

import java.io.File;

/**
 * Stores data in 256 files under the given directory, named by the high byte of the
 * frame hash. Each record is stored as its size followed by its content, inside
 * gzip-compressed blocks.
 */
public class FileStreamBackend implements StreamBackend<FileStreamHandle> {
    private final static Logger            log = Logger.getLogger();
    private final        File              dir;
    /**
     * One handle per possible high byte of the hash. Handles outlive frame sets and are reused
     * across them.
     */
    private final        FileStreamHandle  handles[];

    public FileStreamBackend(@JsonProperty("path") String path) {
        this.dir = new File(path);
        if (dir.mkdirs()) {
            log.info(() -> "created directory " + dir.getAbsolutePath());
        }
        handles = new FileStreamHandle[256];
        for (int i = 0; i < handles.length; i++) {
            handles[i] = new FileStreamHandle(file(i));
        }
    }

    @Override
    public String desc() {
        return "file:" + dir.getPath();
    }

    @Override
    public FileStreamHandle open(short hash) {
        return handles[handleIndex(hash)];
    }

    @Override
    public synchronized StreamRef write(OpenFrame<FileStreamHandle> frame, ByteString content) {
        return frame.handle.write(frame, content);
    }

    @Override
    public synchronized ByteString content(StreamRef ref) {
        FileStreamHandle handle = open(ref.hash);
        return handle.read(ref);
    }

    @Override
    public void close(FileStreamHandle handle) {
        // Only flushes the buffered block; the file stays open for later frame sets.
        handle.flush();
    }

    @Override
    public void close() throws Exception {
        RuntimeException failure = null;
        for (FileStreamHandle handle : handles) {
            // Each handle flushes its pending block before its file is closed. A failure is
            // thrown once every handle has had its turn.
            try {
                handle.close();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private File file(int highByte) {
        // Two lowercase hex digits: 0 gives "00" and 255 gives "ff".
        return new File(dir, String.format("%02x", highByte));
    }

    private static int handleIndex(short hash) {
        // The short is sign-extended, so the mask is needed. 0x1234 gives 0x12, and (short)
        // 0xFF00, which is -256, gives 255 rather than -1.
        return (hash >> 8) & 0xFF;
    }
}
