/*
 * Pairs a frame's backend hash with the handle the backend opened for it.
 */
package com.galvotro.storage.stream;

public class OpenFrame<HT> {
    public final short hash;
    public final HT    handle;

    public OpenFrame(short hash, HT handle) {
        this.hash = hash;
        this.handle = handle;
    }
}
