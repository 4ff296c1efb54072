// Stand-in for HeftyDB, which no registry serves.
package com.jordanwilliams.heftydb.db;

import java.nio.ByteBuffer;

public class Record {
    private final ByteBuffer key;
    private final ByteBuffer value;

    public Record(ByteBuffer key, ByteBuffer value) {
        this.key = key;
        this.value = value;
    }

    public ByteBuffer key() {
        return key;
    }

    public ByteBuffer value() {
        return value;
    }
}
