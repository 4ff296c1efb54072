// Stand-in for HeftyDB, which no registry serves: the strategy is accepted and left to the
// backing store, H2's MVStore, which compacts its file itself.
package com.jordanwilliams.heftydb.compact;

public enum CompactionStrategies {
    FULL_COMPACTION_STRATEGY
}
