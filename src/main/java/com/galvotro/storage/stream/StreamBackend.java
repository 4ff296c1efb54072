/*
 * Pluggable storage, picked in JSON config by a "type" property of "file" or "mem". A frame set
 * hashes partition and time to a short, opens a handle for that hash, writes records through it
 * and gets back a StreamRef that content() later resolves; close(handle) runs when the frame set
 * is closed.
 */
package com.galvotro.storage.stream;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.protobuf.ByteString;
import com.galvotro.storage.stream.backend.FileStreamBackend;
import com.galvotro.storage.stream.backend.InMemoryStreamBackend;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = FileStreamBackend.class, name = "file"),
               @JsonSubTypes.Type(value = InMemoryStreamBackend.class, name = "mem")})
public interface StreamBackend<HT> extends AutoCloseable {
    String desc();

    /**
     * Used by the frame set to determine in which open frame values for a particular
     * partition and time range are stored.
     */
    default short hash(ByteString partition, long timestamp) {
        // Folds the 64-bit timestamp into 32 bits by XORing its halves, e.g. 0x100000002 gives 1 ^
        // 2 = 3, then mixes in the partition hash; the cast below keeps only the low 16 bits.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + partition.hashCode();
        return (short) result;
    }

    HT open(short hash);

    StreamRef write(OpenFrame<HT> frame, ByteString content);

    ByteString content(StreamRef ref);

    void close(HT handle);
}
