/*
 * Three event severities. fromInt maps 0, 1 and 2 to them and throws on anything else.
 */
package com.garvozo.eam.events;

public enum EventLevel {
    NORMAL, WARNING, ERROR;

    public static EventLevel fromInt(int val) {
        return EventLevel.values()[val];
    }


}
