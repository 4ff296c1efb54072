// Stand-in for HeftyDB, which no registry serves.
package com.jordanwilliams.heftydb.util;

import java.io.Closeable;
import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, Closeable {
}
