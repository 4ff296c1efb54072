// Stand-in for HeftyDB, which no registry serves.
package com.jordanwilliams.heftydb.db;

import com.jordanwilliams.heftydb.util.CloseableIterator;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A sorted key-value store. Key and value buffers are taken whole, from 0 to their capacity,
 * whatever their position.
 */
public interface DB {

    /**
     * @return the record, or null when the key is absent
     */
    Record get(ByteBuffer key) throws IOException;

    void put(ByteBuffer key, ByteBuffer value) throws IOException;

    CloseableIterator<Record> ascendingIterator(Snapshot snapshot) throws IOException;

    /**
     * Iterates in ascending byte order from the first key at or after the given one.
     */
    CloseableIterator<Record> ascendingIterator(ByteBuffer from, Snapshot snapshot) throws IOException;

    void close() throws IOException;
}
