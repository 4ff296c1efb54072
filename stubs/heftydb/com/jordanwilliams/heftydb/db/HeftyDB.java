// Stand-in for HeftyDB, which no registry serves: it hands the work on to H2's MVStore, which
// keeps the records sorted in one file under the configured directory.
package com.jordanwilliams.heftydb.db;

import com.jordanwilliams.heftydb.util.CloseableIterator;

import org.h2.mvstore.Cursor;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HeftyDB implements DB {
    private final MVStore               store;
    private final MVMap<byte[], byte[]> records;

    private HeftyDB(MVStore store) {
        this.store = store;
        this.records = store.openMap("records");
    }

    public static DB open(Config config) throws IOException {
        String fileName = config.directory().resolve("records.mv").toString();
        try {
            return new HeftyDB(new MVStore.Builder().fileName(fileName).open());
        } catch (MVStoreException e) {
            throw new IOException("unable to open " + fileName, e);
        }
    }

    @Override
    public Record get(ByteBuffer key) {
        byte[] keyBytes = bytes(key);
        byte[] value = records.get(keyBytes);
        return value == null ? null : new Record(ByteBuffer.wrap(keyBytes), ByteBuffer.wrap(value));
    }

    @Override
    public void put(ByteBuffer key, ByteBuffer value) {
        records.put(bytes(key), bytes(value));
    }

    /**
     * The snapshot is ignored in both iterators, so they see the map as it is at each step, unlike
     * HeftyDB, which reads as of the given snapshot.
     */
    @Override
    public CloseableIterator<Record> ascendingIterator(Snapshot snapshot) {
        return iterator(records.cursor(null));
    }

    @Override
    public CloseableIterator<Record> ascendingIterator(ByteBuffer from, Snapshot snapshot) {
        return iterator(records.cursor(bytes(from)));
    }

    @Override
    public void close() {
        store.close();
    }

    private static CloseableIterator<Record> iterator(Cursor<byte[], byte[]> cursor) {
        return new CloseableIterator<>() {
            @Override
            public boolean hasNext() {
                return cursor.hasNext();
            }

            @Override
            public Record next() {
                byte[] key = cursor.next();
                return new Record(ByteBuffer.wrap(key), ByteBuffer.wrap(cursor.getValue()));
            }

            @Override
            public void close() {
                // the cursor holds nothing to release
            }
        };
    }

    private static byte[] bytes(ByteBuffer buf) {
        ByteBuffer whole = buf.duplicate();
        whole.clear();
        byte[] bytes = new byte[whole.remaining()];
        whole.get(bytes);
        return bytes;
    }
}
