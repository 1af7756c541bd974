/*
 * Two connection states, NotConnected with ordinal 0 and Connected 1.
 */
package com.garvozo.eam;

public enum ConnectionLevel {
    NotConnected,Connected;

}
