// Stand-in for HeftyDB, which no registry serves.
package com.jordanwilliams.heftydb.db;

import com.jordanwilliams.heftydb.compact.CompactionStrategies;

import java.nio.file.Path;

public class Config {
    private final Path directory;

    private Config(Path directory) {
        this.directory = directory;
    }

    public Path directory() {
        return directory;
    }

    public static class Builder {
        private Path directory;

        public Builder directory(Path directory) {
            this.directory = directory;
            return this;
        }

        /**
         * The strategy is ignored in this stub, whereas HeftyDB's builder keeps it to choose how
         * its tables are compacted.
         */
        public Builder compactionStrategy(CompactionStrategies strategy) {
            return this;
        }

        public Config build() {
            return new Config(directory);
        }
    }
}
