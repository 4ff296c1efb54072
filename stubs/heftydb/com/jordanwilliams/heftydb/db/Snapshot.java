// Stand-in for HeftyDB, which no registry serves: it keeps no snapshots, and MAX reads the
// latest records.
package com.jordanwilliams.heftydb.db;

public class Snapshot {
    public static final Snapshot MAX = new Snapshot();
}
