// Stand-in for the platform's log event query: a time window and a minimum level: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.logging;

import com.garvozo.ignition.common.util.TimeUnits;

public final class LogQueryConfig {
    private final long windowMillis;
    private final Level minLevel;

    private LogQueryConfig(long windowMillis, Level minLevel) {
        this.windowMillis = windowMillis;
        this.minLevel = minLevel;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Events newer than now minus this; 0 means no time limit. */
    public long getWindowMillis() {
        return windowMillis;
    }

    public Level getMinLevel() {
        return minLevel;
    }

    public static final class Builder {
        private long windowMillis;
        private Level minLevel = Level.TRACE;

        public Builder withinLast(long amount, TimeUnits unit) {
            this.windowMillis = unit.toMillis(amount);
            return this;
        }

        public Builder atOrAbove(Level level) {
            this.minLevel = level;
            return this;
        }

        public LogQueryConfig build() {
            return new LogQueryConfig(windowMillis, minLevel);
        }
    }
}
