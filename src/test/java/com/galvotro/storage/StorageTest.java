/*
 * Drives Storage end to end from JSON configs in a JUnit temp directory, with a file ref store
 * under ref and a stream backend chosen by type name. The tests store events, read them back by
 * id, search by partition and time range, and list key paths. They also reopen the same directory
 * to check that ids and records persist. A Storage is stopped or its ref closed before another
 * opens the same directory, since both would open the same key db.
 */
package com.galvotro.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvotro.storage.ref.backend.FileRefBackend;
import com.galvotro.storage.stream.StreamRef;
import com.galvotro.storage.stream.backend.FileStreamBackend;
import com.galvotro.storage.stream.backend.InMemoryStreamBackend;
import com.google.protobuf.ByteString;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageTest {
    /** 2023-11-14T22:13:20Z, so keys of this second end in "/231114221320". */
    private static final long BASE = 1_700_000_000_000L;

    @TempDir
    Path dir;

    /**
     * Only the file stream type gets a path, dir/stream; any other type name goes in with no other
     * field, and the ref backend is the file one under dir/ref in every case.
     */
    private String config(String streamType) {
        String stream = streamType.equals("file")
                ? "{\"type\": \"file\", \"path\": \"" + dir.resolve("stream") + "\"}"
                : "{\"type\": \"" + streamType + "\"}";
        return "{\"stream\": " + stream + ", \"ref\": {\"type\": \"file\", \"path\": \"" + dir.resolve("ref") + "\"}}";
    }

    /**
     * Callers must stop the returned storage, since it holds the key db open.
     */
    private Storage start(String streamType) throws Exception {
        Storage storage = new ObjectMapper().readValue(config(streamType), Storage.class);
        storage.start();
        return storage;
    }

    private static ByteString bytes(String s) {
        return ByteString.copyFromUtf8(s);
    }

    private static List<String> strings(Stream<ByteString> stream) {
        return stream.map(ByteString::toStringUtf8).collect(Collectors.toList());
    }

    @Test
    void configPicksBackendsByType() throws Exception {
        Storage file = new ObjectMapper().readValue(config("file"), Storage.class);
        assertInstanceOf(FileStreamBackend.class, file.stream);
        assertInstanceOf(FileRefBackend.class, file.ref);
        // Building the ref backend opens its key db, which the mem config below opens again.
        file.ref.close();
        assertInstanceOf(InMemoryStreamBackend.class, new ObjectMapper().readValue(config("mem"), Storage.class).stream);
    }

    @Test
    void storesEventsAndReadsThemBackById() throws Exception {
        Storage storage = start("file");
        // Ids come from one counter starting at 0, not one per partition;
        // recordsSpreadOverStreamFiles gets ids 0 to 15 from 16 partitions.
        assertEquals(0, storage.storeEvent(bytes("app"), BASE, bytes("first")));
        assertEquals(1, storage.storeEvent(bytes("app"), BASE + 1, bytes("second")));
        // Reading flushes the pending block; the next event goes into a new block.
        assertEquals("first", storage.getEventContent(0).toStringUtf8());
        assertEquals(2, storage.storeEvent(bytes("app"), BASE + 2, bytes("third")));
        assertEquals("second", storage.getEventContent(1).toStringUtf8());
        assertEquals("third", storage.getEventContent(2).toStringUtf8());
        // toRealPath resolves any symlink in the temp path, so it can equal the targets read from
        // /proc/self/fd.
        Path fix = dir.resolve("ref").resolve("fix").toRealPath();
        storage.stop();
        // Stop closes the fixed-width file's writer and the readers that the reads opened.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            // Each entry of /proc/self/fd, a Linux-only directory, links to the file its
            // descriptor has open, so a count of 0 means no descriptor still points at fix.
            assertEquals(0, fds.map(StorageTest::link).filter(fix::equals).count());
        }
    }

    /** The file that a descriptor under /proc/self/fd stands for, or null once it is gone. */
    private static Path link(Path fd) {
        // A descriptor can close between listing and reading, the listing's own among them; the
        // null then never equals fix.
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Ids run 0 to 3 in call order, so apple takes id 1 and app's keys skip it; apple also begins
     * with the bytes of app, which checks that a partition is not matched as a prefix.
     */
    private Storage startWithPartitions() throws Exception {
        Storage storage = start("file");
        storage.storeEvent(bytes("app"), BASE, bytes("a0"));
        storage.storeEvent(bytes("apple"), BASE + 1000, bytes("x"));
        storage.storeEvent(bytes("app"), BASE + 1000, bytes("a1"));
        storage.storeEvent(bytes("app"), BASE + 2000, bytes("a2"));
        return storage;
    }

    @Test
    void searchKeepsToPartitionAndRange() throws Exception {
        Storage storage = startWithPartitions();
        // BASE to BASE+3000 covers 22:13:20 to 22:13:22, since 22:13:23 is excluded, and apple's x
        // stays out; next, BASE+1500 truncates to :21 and BASE+2999 to :22, which is excluded,
        // leaving a1.
        assertEquals(List.of("a0", "a1", "a2"), strings(storage.search("app", BASE, BASE + 3000)));
        // Bounds are truncated to the second and the to-second is excluded.
        assertEquals(List.of("a1"), strings(storage.search("app", BASE + 1500, BASE + 2999)));
        assertEquals(List.of("x"), strings(storage.search(bytes("apple"), BASE, BASE + 3000)));
        storage.stop();
    }

    @Test
    void pathsListKeysUnderPrefix() throws Exception {
        Storage storage = startWithPartitions();
        // Keys are the partition, the UTC second as yyMMddHHmmss and the id, joined by slashes and
        // listed in byte order. The prefix app/ leaves out apple/231114221321/1, while app alone
        // matches it too, and the empty prefix matches all four.
        assertEquals(List.of("app/231114221320/0", "app/231114221321/2", "app/231114221322/3"),
                strings(storage.ref.paths("events", bytes("app/"))));
        assertEquals(4, storage.ref.paths("events", bytes("app")).count());
        assertEquals(4, storage.ref.paths("events", ByteString.EMPTY).count());
        storage.stop();
    }

    @Test
    void reopenKeepsEarlierIdsAndGoesOn() throws Exception {
        Storage first = start("file");
        first.storeEvent(bytes("app"), BASE, bytes("old0"));
        first.storeEvent(bytes("app"), BASE + 1000, bytes("old1"));
        // Nothing was read, so stop must flush the pending records and close the key db.
        first.stop();

        Storage second = start("file");
        assertEquals("old0", second.getEventContent(0).toStringUtf8());
        assertEquals("old1", second.getEventContent(1).toStringUtf8());
        // The next id comes from the fixed-width file under ref, as existingKeyThrows shows by
        // deleting it, so it goes on at 2 here.
        assertEquals(2, second.storeEvent(bytes("app"), BASE + 2000, bytes("new2")));
        assertEquals(List.of("old0", "old1", "new2"), strings(second.search("app", BASE, BASE + 3000)));
        second.stop();
    }

    @Test
    void existingKeyThrows() throws Exception {
        Storage first = start("file");
        first.storeEvent(bytes("app"), BASE, bytes("a"));
        first.stop();
        // Without the fixed-width file, the next index is 0 again and its key is already taken.
        Files.delete(dir.resolve("ref").resolve("fix"));
        Storage second = start("file");
        // Storing in app at BASE again builds key app/231114221320/0, which the key db already
        // holds, so storeEvent throws instead of overwriting it.
        assertThrows(UncheckedIOException.class, () -> second.storeEvent(bytes("app"), BASE, bytes("b")));
        second.stop();
    }

    @Test
    void recordsSpreadOverStreamFiles() throws Exception {
        Storage storage = start("file");
        for (int i = 0; i < 16; i++) {
            storage.storeEvent(bytes("partition-" + i), BASE, bytes("event " + i));
        }
        storage.stop();
        File[] streamFiles = dir.resolve("stream").toFile().listFiles();
        // The file stream backend leaves 256 files under dir/stream here, and the 16 partitions'
        // records land in more than one of them.
        assertEquals(256, streamFiles.length);
        assertTrue(Stream.of(streamFiles).filter(f -> f.length() > 0).count() > 1);

        Storage reopened = start("file");
        for (int i = 0; i < 16; i++) {
            assertEquals("event " + i, reopened.getEventContent(i).toStringUtf8());
        }
        reopened.stop();
    }

    @Test
    void manyEventsWithLongContentReadBack() throws Exception {
        // Over 128 ids and over 127 bytes of content, so both take more than one varint byte;
        // the later records also lie well inside their gzip block.
        Storage storage = start("file");
        for (int i = 0; i < 300; i++) {
            storage.storeEvent(bytes("app"), BASE + i * 1000L, bytes(i + ":" + "x".repeat(200)));
        }
        assertEquals("299:" + "x".repeat(200), storage.getEventContent(299).toStringUtf8());
        // The to-bound BASE+300000 is excluded, while the last event sits at BASE+299000, so all
        // 300 match and come back in time order.
        List<String> found = strings(storage.search("app", BASE, BASE + 300_000));
        assertEquals(300, found.size());
        assertEquals("150:" + "x".repeat(200), found.get(150));
        storage.stop();
    }

    @Test
    void memBackendStoresReadsAndSearchesUntilClosed() throws Exception {
        Storage storage = start("mem");
        assertEquals(0, storage.storeEvent(bytes("app"), BASE, bytes("m0")));
        assertEquals(1, storage.storeEvent(bytes("app"), BASE + 1000, bytes("m1")));
        assertEquals("m1", storage.getEventContent(1).toStringUtf8());
        assertEquals(List.of("m0", "m1"), strings(storage.search("app", BASE, BASE + 2000)));
        // The ref is taken before stop closes the key db; after stop the in-memory stream no
        // longer knows it and throws IllegalArgumentException.
        StreamRef ref = storage.ref.get(0);
        storage.stop();
        assertThrows(IllegalArgumentException.class, () -> storage.stream.content(ref));
    }

    @Test
    void readingUnknownIdThrows() throws Exception {
        Storage storage = start("file");
        storage.storeEvent(bytes("app"), BASE, bytes("only"));
        // Only id 0 was stored, so reading id 1 fails with UncheckedIOException rather than
        // returning empty content.
        assertThrows(UncheckedIOException.class, () -> storage.getEventContent(1));
        storage.stop();
    }
}
