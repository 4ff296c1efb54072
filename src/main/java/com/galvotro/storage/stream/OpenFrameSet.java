package com.galvotro.storage.stream;

import com.google.protobuf.ByteString;
import com.galvotro.logger.Logger;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Set of open frames, keyed by path and frame timestamp.
 * <p/>
 * Once closed, the set hands out no more frames; callers are expected to fetch the
 * replacement set and retry. All access happens under the set's lock, including the
 * caller's use of the frame.
 */
public class OpenFrameSet<HT> implements AutoCloseable {

    private final static Logger log = Logger.getLogger();

    private final StreamBackend<HT>                             backend;
    /**
     * Maps path, then truncated frame timestamp, to the frame. It is only touched while holding
     * this set's lock.
     */
    private final HashMap<ByteString, TreeMap<Long, OpenFrame<HT>>> frames;
    private       boolean                                       closed;

    public OpenFrameSet(StreamBackend<HT> backend) {
        this.frames = new HashMap<>();
        this.backend = backend;
        this.closed = false;
    }

    /**
     * @return the frame that was used or null if this set has been flushed and closed (usually)
     */
    public synchronized OpenFrame<HT> use(ByteString path, long timestamp, Consumer<OpenFrame<HT>> lambda) {
        // A closed set hands out nothing; the caller is expected to fetch the replacement set and
        // retry.
        if (closed) {
            return null;
        }
        TreeMap<Long, OpenFrame<HT>> pathFrames = frames.get(path);
        if (pathFrames == null) {
            pathFrames = new TreeMap<>();
            // The whole method holds the lock, so this check and the one below can only fail if
            // the map is changed elsewhere.
            TreeMap<Long, OpenFrame<HT>> existingFrames = frames.putIfAbsent(path, pathFrames);
            if (existingFrames != null) {
                throw new ConcurrentModificationException(
                    "lost race to initialize frames map for path inside synchronized block: " + path);
            }
        }
        OpenFrame<HT> frame = pathFrames.get(timestamp);
        if (frame == null) {
            short hash = backend.hash(path, timestamp);
            // Different paths or timestamps can hash alike and so share one handle.
            HT handle = backend.open(hash);
            if (handle == null) {
                // the backend could not supply a handle for this frame
                return null;
            }
            frame = new OpenFrame<>(hash, handle);
            OpenFrame<HT> existingFrame = pathFrames.putIfAbsent(timestamp, frame);
            if (existingFrame != null) {
                throw new ConcurrentModificationException(
                    "lost race to initialize frame inside synchronized block: " + frame);
            }
        }
        // Runs under the lock, so close() cannot flush the handle while the caller is writing to
        // it.
        lambda.accept(frame);
        return frame;
    }

    /**
     * Closes the set, flushing all the open frames and their open handles.
     */
    @Override
    public synchronized void close() {
        // Set before flushing so that no later use() opens a new frame.
        closed = true;
        for (TreeMap<Long, OpenFrame<HT>> timeToFrame : frames.values()) {
            for (OpenFrame<HT> frame : timeToFrame.values()) {
                log.trace("closing frame: %s", frame.hash);
                // A handle shared by several frames is closed once per frame.
                backend.close(frame.handle);
            }
        }
        // A second close() finds the map empty and only sets the flag again.
        frames.clear();
    }
}
