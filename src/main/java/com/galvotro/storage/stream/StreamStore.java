/*
 * Writes each value into the frame for its partition and frame-aligned timestamp, through the
 * OpenFrameSet currently held in an atomic reference. A scheduled flush swaps in a new set and
 * closes the old one, which calls backend.close on each handle it opened. store() retries when the
 * set it fetched has just been closed. start() must run before stop(), because stop() shuts down
 * the executor that start() creates.
 */
package com.galvotro.storage.stream;

import com.google.protobuf.ByteString;
import com.galvotro.logger.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores values in frames chosen by partition and truncated timestamp.
 * <p/>
 * A background thread periodically swaps in a fresh frame set and closes the old one,
 * flushing its handles to the backend.
 */
public class StreamStore<HT> {
    private static final Logger  log                 = Logger.getLogger();
    private static final int     FLUSH_POLL_SECONDS = 10;
    final                        StreamBackend<HT> backend;
    final                        long frameLengthMillis;
    final        AtomicReference<OpenFrameSet<HT>> framesRef;
    private      ScheduledExecutorService          flusher;

    public StreamStore(StreamBackend<HT> backend, long frameLengthMillis) {
        this.backend = backend;
        this.frameLengthMillis = frameLengthMillis;
        this.framesRef = new AtomicReference<>(new OpenFrameSet<>(backend));
    }

    public void start() {
        log.info("starting stream store for backend %s", backend.desc());
        flusher = Executors.newSingleThreadScheduledExecutor();
        flusher.scheduleWithFixedDelay(this::flush, FLUSH_POLL_SECONDS, FLUSH_POLL_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        log.info("stopping stream store for backend %s", backend.desc());
        // Shutting down first stops further scheduled flushes; the flush below then closes the
        // current set before the backend itself is closed.
        flusher.shutdown();
        flusher = null;
        flush();
        try {
            backend.close();
        } catch (Exception e) {
            log.error("trouble closing backend: " + backend.desc(), e);
        }
    }

    public StreamRef store(ByteString partition, long timestamp, ByteString value) {
        AtomicReference<StreamRef> atomicStreamRef = new AtomicReference<>();
        OpenFrame<HT> frame;
        // use() returns null once the fetched set is closed, so the loop refetches framesRef and
        // tries again; the ref leaves the lambda through the atomic holder.
        do {
            frame = framesRef.get().use(partition, trunc(timestamp), openFrame -> {
                StreamRef ref = backend.write(openFrame, value);
                atomicStreamRef.set(ref);
            });
        } while (frame == null);
        return atomicStreamRef.get();
    }

    private long trunc(long timestamp) {
        // Rounds toward zero to a multiple of frameLengthMillis, e.g. 12345 with 1000 gives 12000
        // and -1500 gives -1000; a length of zero throws ArithmeticException.
        return timestamp - (timestamp % frameLengthMillis);
    }

    private void flush() {
        log.trace("flushing frames");
        try {
            // The new set is published before the old one closes, so writers that meet the closed
            // set retry on the new one; exceptions are logged rather than thrown, which keeps the
            // fixed-delay task scheduled.
            OpenFrameSet<HT> frames = framesRef.getAndSet(new OpenFrameSet<>(backend));
            frames.close();
        } catch (Exception e) {
            log.error("could not flush frames", e);
        }
    }
}
