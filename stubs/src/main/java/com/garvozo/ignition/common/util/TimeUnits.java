// Stand-in for the platform's time units: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

public enum TimeUnits {
    MS(1L), SEC(1000L), MIN(60_000L), HOUR(3_600_000L), DAY(86_400_000L);

    private final long millis;

    TimeUnits(long millis) {
        this.millis = millis;
    }

    public long toMillis(long amount) {
        return amount * millis;
    }
}
