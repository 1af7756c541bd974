// Stand-in for the platform's log levels: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.logging;

public enum Level {
    TRACE, DEBUG, INFO, WARN, ERROR
}
