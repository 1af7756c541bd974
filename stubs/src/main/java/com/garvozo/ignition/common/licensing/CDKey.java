// Stand-in for the platform's licence key: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

import java.util.Locale;

public final class CDKey {
    private final String key;

    public CDKey(String key) {
        this.key = key.trim().toUpperCase(Locale.ROOT);
    }

    public String getCDKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CDKey other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
