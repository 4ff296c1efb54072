package com.galvotro.storage.stream;

/**
 * Locates one length-prefixed record. The file backend reads block as a file position; the
 * in-memory backend always sets it to 0.
 */
public class StreamRef {
    /**
     * Frame hash, determines what stream the content is expected to be in.
     */
    public final short hash;

    /**
     * The beginning of the compression block.
     */
    public final int block;

    /**
     * The inner offset of the content within the block, this will store the size
     * of the content followed by the actual content.
     */
    public final int offset;

    public StreamRef(short hash, int block, int offset) {
        this.hash = hash;
        this.block = block;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "StreamRef{" + "hash=" + hash + ", block=" + block + ", offset=" + offset + '}';
    }
}
