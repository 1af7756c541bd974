// Stand-in for the platform's bit flags holder: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

public class Flags {
    private int value;

    public Flags() {
    }

    public Flags(int value) {
        this.value = value;
    }

    public synchronized int getRawValue() {
        return value;
    }

    public synchronized void setFlag(int mask, boolean on) {
        value = on ? value | mask : value & ~mask;
    }

    /** A new Flags holding only the bits set both here and in mask. */
    public synchronized Flags and(int mask) {
        return new Flags(value & mask);
    }
}
