/*
 * Ties a stream backend, which holds event content, to a ref backend, which maps event ids and
 * partition/time keys to stream references. start must run before storeEvent, because it creates
 * the stream store that storeEvent writes to. storeEvent stores the content, then pushes the
 * returned StreamRef to the ref backend to get the event id. getEventContent and search go back
 * through the ref backend and read the content from the stream backend.
 */
package com.galvotro.storage;

import com.google.protobuf.ByteString;
import com.galvotro.logger.Logger;
import com.galvotro.storage.ref.RefBackend;
import com.galvotro.storage.stream.StreamBackend;
import com.galvotro.storage.stream.StreamRef;
import com.galvotro.storage.stream.StreamStore;
import com.galvotro.storage.util.JsonPublicFieldsOnly;

import java.util.stream.Stream;

public class Storage implements JsonPublicFieldsOnly {
    private static final Logger log = Logger.getLogger();

    public StreamBackend<?> stream;

    public RefBackend ref;

    private StreamStore<?> events;

    public void start() throws Exception {
        log.info("starting with stream backend (%s) and ref backend (%s)", stream.desc(), ref.desc());
        // Frames are 10,000 ms long. The stream store must be started before any event is stored.
        this.events = new StreamStore<>(this.stream, 10000L);
        this.events.start();
    }

    public void stop() {
        this.events.stop();
        try {
            this.ref.close();
        } catch (Exception e) {
            log.error("unable to close ref", e);
        }
    }


    public long storeEvent(ByteString partition, long timestamp, ByteString content) {
        StreamRef streamRef = events.store(partition, timestamp, content);
        long id = ref.push(partition, timestamp, streamRef);

        // Logs only ids that are multiples of 10,000, such as 0, 10000 and 20000, so debug output
        // stays small.
        if (id % 10_000 == 0)
            log.debug("allocated event id %s", id);
        return id;
    }

    public ByteString getEventContent(long id) {
        StreamRef streamRef = ref.get(id);
        return stream.content(streamRef);
    }


    public Stream<ByteString> search(String partition, long fromTs, long toTs) {
        return search(ByteString.copyFromUtf8(partition), fromTs, toTs);
    }

    public Stream<ByteString> search(ByteString partition, long fromTs, long toTs) {
        log.debug(() -> "searching: " + partition.toStringUtf8() + ": " + fromTs + "-" + toTs);
        // Each ref is turned into content by the stream backend only as the returned stream is
        // consumed.
        return ref.search(partition, fromTs, toTs).map(stream::content);
    }

}
