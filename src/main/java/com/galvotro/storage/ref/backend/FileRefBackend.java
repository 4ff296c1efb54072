/*
 * Stores event references on disk in two parts. The first is an append-only fixed-width file,
 * where record i sits at byte 10*i and holds a StreamRef's hash, block and offset. The second is a
 * HeftyDB store whose keys are partition/yyMMddHHmmss/hexIndex and whose values are the index as a
 * varint. push appends to both under a lock and returns the new index; get reads a record back by
 * index; search scans the key range for a partition and time window, then resolves each index it
 * finds through get. The inner Handle owns the open files and the database, and close releases
 * them.
 */
package com.galvotro.storage.ref.backend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.jordanwilliams.heftydb.compact.CompactionStrategies;
import com.jordanwilliams.heftydb.db.Config;
import com.jordanwilliams.heftydb.db.DB;
import com.jordanwilliams.heftydb.db.HeftyDB;
import com.jordanwilliams.heftydb.db.Record;
import com.jordanwilliams.heftydb.db.Snapshot;
import com.jordanwilliams.heftydb.util.CloseableIterator;
import com.galvotro.event.util.ProtobufUtil;
import com.galvotro.logger.Logger;
import com.galvotro.storage.ref.RefBackend;
import com.galvotro.storage.stream.StreamRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class FileRefBackend implements RefBackend {
    private static final Logger log = Logger.getLogger();

    /**
     * Bytes per record in the fix file: a 2-byte short hash plus two 4-byte ints, so 2+4+4 = 10.
     */
    private static final int FIXED_WIDTH_RECORD_LEN = 10;

    private final File dir;
    private Handle handle;

    /**
     * Per-thread scratch buffer for push; it is only filled inside push's synchronized block, and
     * each use rewinds it first.
     */
    private static final ThreadLocal<ByteBuffer> pushBufferLocal = new ThreadLocal<>();
    private static ByteBuffer pushBuffer() {
        ByteBuffer buf = pushBufferLocal.get();
        if (buf == null) {
            buf = ByteBuffer.allocate(FIXED_WIDTH_RECORD_LEN);
            pushBufferLocal.set(buf);
        }
        return buf;
    }

    /**
     * Jackson builds the backend from a "path" property; the Handle opens the fix file and the
     * database inside that directory immediately.
     */
    @JsonCreator
    public FileRefBackend(@JsonProperty("path") String path) {
        this.dir = new File(path);
        if (this.dir.mkdirs()) {
            log.info(() -> "created directory " + this.dir.getAbsolutePath());
        }
        this.handle = new Handle();
        log.debug("created file ref store at %s", this.dir.getAbsolutePath());
    }

    @Override
    public String desc() {
        return "file:" + this.dir.getPath();
    }

    @Override
    public long push(ByteString partition, long timestamp, StreamRef ref) {
        // fixed width file: index*W -> ref
        // db: partition+timestamp+index -> index

        synchronized (this) {
            // The lock makes reading the file pointer, appending the record and putting the key
            // one step, so two pushes can never get the same index.
            long index;

            try {
                RandomAccessFile fw = handle.fixedWidthWriter;
                // The writer sits at the end of the file, so the pointer divided by 10 is the next
                // free index; a 30-byte file, for example, gives index 3.
                index = fw.getFilePointer() / FIXED_WIDTH_RECORD_LEN; // ptr = W*i

                ByteBuffer buf = pushBuffer();
                // rewind sets the position to 0 so the three puts fill all 10 bytes; flip then
                // limits the write to exactly those 10 bytes.
                buf.rewind();
                buf.putShort(ref.hash);
                buf.putInt(ref.block);
                buf.putInt(ref.offset);
                buf.flip();

                // Writing through the channel advances the RandomAccessFile's own pointer, which
                // the next push reads.
                fw.getChannel().write(buf);
            } catch (IOException e) {
                throw new UncheckedIOException("trouble writing ref", e);
            }

            try {
                ByteBuffer key = toByteBuffer(partition, timestamp, index);
                // copyTo leaves the position at the end of the key, so it must be rewound before
                // the database reads it.
                key.rewind();

                Record rec = this.handle.db.get(key);

                // Varint length of the index: 1 byte for indexes below 128, 2 bytes up to 16383.
                final int len = CodedOutputStream.computeRawVarint64Size(index);
                // Each key ends in the new index, so a key that already exists is treated as an
                // error and raised as UncheckedIOException.
                if (rec != null)
                    throw new IOException("existing value for key: " + toByteString(partition, timestamp, index).toStringUtf8());

                ByteBuffer val = ByteBuffer.allocate(len);
                ProtobufUtil.writeRawVarint64(val, index);
                handle.db.put(key, val);
                return index;
            } catch (IOException e) {
                throw new UncheckedIOException("trouble putting in map", e);
            }
        }
    }

    @Override
    public StreamRef get(long index) {
        try {
            RandomAccessFile fr =  handle.getFixedWidthReader();
            // Record i starts at byte 10*i, so index 3 starts at byte 30. The fields are read in
            // the order push wrote them; an index past the end of the file raises an IOException.
            fr.seek(index * FIXED_WIDTH_RECORD_LEN); // ptr = W*i

            short hash = fr.readShort();
            int block = fr.readInt();
            int offset = fr.readInt();
            return new StreamRef(hash, block, offset);
        } catch (IOException e) {
            throw new UncheckedIOException("trouble reading ref", e);
        }
    }

    @Override
    public Stream<StreamRef> search(ByteString partition, long fromTs, long toTs) {
        log.debug(() -> "searching path '" + partition.toStringUtf8() + "' from " + fromTs + " to " + toTs);

        // Indexes are collected while the iterator is open, because the iterator is closed before
        // the returned stream is consumed.
        LongStream.Builder indexStream = LongStream.builder();
        try {
            // Keys run from partition/fromSecond up to, but not including, partition/toSecond, so
            // events in the second of toTs are left out. Times are cut to whole seconds.
            ByteBuffer fromKey = toByteBuffer(partition, fromTs);
            byte[] toKey = toByteString(partition, toTs).toByteArray();
            fromKey.rewind();

            // record keys and values are duplicated before reading so the record's buffers stay untouched
            try (CloseableIterator<Record> it = handle.db.ascendingIterator(fromKey, Snapshot.MAX)) {
                while (it.hasNext()) {
                    Record rec = it.next();
                    ByteBuffer key = rec.key().duplicate();

                    // Keys arrive in ascending order, so the scan stops at the first key at or
                    // past toKey; the comparison uses the key's whole backing array.
                    if (BYTE_ARRAY_COMPARATOR.compare(key.array(), toKey) >= 0)
                        break;

                    ByteBuffer val = rec.value().duplicate();
                    // A value may hold several varints back to back; each one is read as an event
                    // id.
                    while (val.hasRemaining()) {
                        long eventId = ProtobufUtil.readRawVarint64(val);
                        log.debug(() -> "found " + eventId + " at " + new String(key.array()));
                        indexStream.add(eventId);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("trouble searching", e);
        }

        // Each collected index becomes a StreamRef through get on a parallel stream. get gives
        // every thread its own reader, so worker threads never share a file position.
        return indexStream.build()
                .parallel()
                .mapToObj(this::get);
    }

    /**
     * Lists database keys that start with pathPrefix, or every key when the prefix is null or
     * empty; namespace is only logged.
     */
    @Override
    public Stream<ByteString> paths(String namespace, ByteString pathPrefix) {
        log.info(() -> "searching namespace '" + namespace + "' for paths with prefix '" + (pathPrefix == null ? "" : pathPrefix.toStringUtf8()) + "'");

        ByteBuffer fromKey;
        byte[] toKey;

        if (pathPrefix == null || pathPrefix.isEmpty()) {
            fromKey = null;
            toKey = null;
        } else {
            fromKey = ByteBuffer.wrap(pathPrefix.toByteArray());

            // upper bound: the prefix with its last character incremented
            String toKeyStr = pathPrefix.toStringUtf8();
            // Example: prefix "ab" gives the upper bound "ac", so every key starting with "ab"
            // sorts below that bound.
            int lastCharIndex = toKeyStr.length()-1;
            toKeyStr = toKeyStr.substring(0, lastCharIndex) + (char)(toKeyStr.charAt(lastCharIndex) + 1);
            toKey = toKeyStr.getBytes(StandardCharsets.UTF_8);
        }

        ArrayList<ByteString> paths = new ArrayList<>();
        try {
            try (CloseableIterator<Record> records = fromKey == null ? handle.db.ascendingIterator(Snapshot.MAX) : handle.db.ascendingIterator(fromKey, Snapshot.MAX)) {
                while (records.hasNext()) {
                    Record rec = records.next();
                    ByteBuffer key = rec.key().duplicate();
                    if (toKey != null && BYTE_ARRAY_COMPARATOR.compare(key.array(), toKey) >= 0)
                        break;

                    // Each full key is added, including its time and index parts, so one partition
                    // can appear many times.
                    ByteString path = ByteString.copyFrom(key);
                    paths.add(path);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("unable to iterate", e);
        }

        return paths.stream();
    }

    @Override
    public void close() throws Exception {
        handle.close();
    }

    /**
     * Compares byte by byte as signed values, then by length, so a prefix sorts before any longer
     * array it starts; for example, "ab" comes before "ab/".
     */
    private final static Comparator<byte[]> BYTE_ARRAY_COMPARATOR = (x, y) -> {
        int n = Math.min(x.length, y.length);

        for(int i=0; i<n; ++i)
        {
            int comparison = Byte.compare(x[i], y[i]);
            if(comparison != 0)
                return comparison;
        }
        return x.length - y.length;
    };

    /**
     * A two-digit year down to the second, in UTC, gives key times a resolution of one second.
     */
    private static final String TIMESTAMP_PATTERN = "yyMMddHHmmss";
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(TIMESTAMP_PATTERN);
    private static final ZoneId ZONE_UTC = ZoneId.of("UTC");

    /**
     * Builds partition + "/" + UTC time; for example, epoch millis 0 gives partition/700101000000.
     */
    private static ByteString toByteString(ByteString partition, long timestamp) {
        Instant instant = Instant.ofEpochMilli(timestamp);
        TemporalAccessor accessor = LocalDateTime.ofInstant(instant, ZONE_UTC);
        ByteString pathSuffix = ByteString.copyFromUtf8("/" + TIMESTAMP_FORMATTER.format(accessor));
        return partition.concat(pathSuffix);
    }

    /**
     * Appends the index in lowercase hex; for example, index 255 gives .../ff.
     */
    private static ByteString toByteString(ByteString partition, long timestamp, long index) {
        return toByteString(partition, timestamp).concat(ByteString.copyFromUtf8("/" + Long.toHexString(index)));
    }

    private static ByteBuffer toByteBuffer(ByteString partition, long timestamp) {
        ByteString bytes = toByteString(partition, timestamp);
        // After copyTo the buffer's position is at its end, so callers of both toByteBuffer
        // overloads rewind it before use.
        ByteBuffer buf = ByteBuffer.allocate(bytes.size());
        bytes.copyTo(buf);
        return buf;
    }

    private static ByteBuffer toByteBuffer(ByteString partition, long timestamp, long index) {
        ByteString bytes = toByteString(partition, timestamp, index);
        ByteBuffer buf = ByteBuffer.allocate(bytes.size());
        bytes.copyTo(buf);
        return buf;
    }

    /**
     * Owns the append writer for the fix file, one reader for each thread that calls get, and the
     * HeftyDB instance. The readers open on first use; everything else opens in the constructor.
     */
    private final class Handle implements AutoCloseable {

        final File fixFile;
        final File dbDir;

        final RandomAccessFile fixedWidthWriter;
        final ThreadLocal<RandomAccessFile> fixedWidthReaderLocal;
        final Queue<RandomAccessFile> fixedWidthReaders = new ConcurrentLinkedQueue<>();
        final DB db;

        private Handle() {

            if (dir.mkdirs()) {
                log.info(() -> "created directory " + dir.getAbsolutePath());
            }

            this.fixFile = new File(dir, "fix");
            try {
                this.fixedWidthWriter = new RandomAccessFile(fixFile, "rw");
                // Starts after the records of an earlier run, so indexes go on from there.
                this.fixedWidthWriter.seek(this.fixedWidthWriter.length());
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException("unexpected FileNotFoundException when creating \"rw\" RandomAccessFile in existing directory: " + dir.getAbsolutePath(), e);
            } catch (IOException e) {
                throw new UncheckedIOException("unable to seek to the end of " + fixFile, e);
            }

            this.fixedWidthReaderLocal = new ThreadLocal<>();

            this.dbDir = new File(dir, "db");
            if (this.dbDir.mkdirs()) {
                log.debug("created new directory %s", this.dbDir);
            }
            log.info("creating heftydb at %s", this.dbDir);

            try {
                this.db = HeftyDB.open(new Config.Builder()
                        .directory(this.dbDir.toPath())
                        .compactionStrategy(CompactionStrategies.FULL_COMPACTION_STRATEGY)
                        .build());
            } catch (IOException e) {
                throw new UncheckedIOException("trouble creating heftydb", e);
            }
            log.debug("instantiated file ref backend at %s", dir);
        }

        RandomAccessFile getFixedWidthReader() {
            // Each thread gets its own read-only RandomAccessFile, because seek and read share one
            // file pointer per instance.
            RandomAccessFile f = fixedWidthReaderLocal.get();
            if (f == null) {
                try {
                    f = new RandomAccessFile(fixFile, "r");
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException("unexpected FileNotFoundException when creating \"rw\" RandomAccessFile in existing directory: " + dir.getAbsolutePath(), e);
                }
                this.fixedWidthReaderLocal.set(f);
                // Kept so close() can reach the readers of every thread.
                this.fixedWidthReaders.add(f);
            }
            return f;
        }

        @Override
        public void close() {
            try {
                this.fixedWidthWriter.close();
            } catch (IOException e) {
                log.warn("trouble closing " + fixFile + ": " + e.getMessage());
            }
            for (RandomAccessFile reader : this.fixedWidthReaders) {
                try {
                    reader.close();
                } catch (IOException e) {
                    log.warn("trouble closing reader of " + fixFile + ": " + e.getMessage());
                }
            }

            try {
                this.db.close();
            } catch (IOException e) {
                log.warn("trouble closing " + db + ": " + e.getMessage());
            }
        }
    }
}
