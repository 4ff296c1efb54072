/*
 * Declares the ref store that Storage uses to map event ids and partition/time windows to
 * StreamRef positions. Jackson picks the implementation from the "type" property, where "file"
 * selects FileRefBackend.
 */
package com.galvotro.storage.ref;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.protobuf.ByteString;
import com.galvotro.storage.ref.backend.FileRefBackend;
import com.galvotro.storage.stream.StreamRef;

import java.util.stream.Stream;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({@JsonSubTypes.Type(
        value = FileRefBackend.class,
        name = "file"
)})
public interface RefBackend extends AutoCloseable {

    String desc();

    long push(ByteString partition, long timestamp, StreamRef ref);

    StreamRef get(long index);

    Stream<StreamRef> search(ByteString partition, long fromTs, long toTs);

    Stream<ByteString> paths(String namespace, ByteString pathPrefix);
}
