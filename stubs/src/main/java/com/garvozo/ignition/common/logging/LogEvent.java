// Stand-in for the platform's recorded log event: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.logging;

public record LogEvent(long timestamp, Level level, String loggerName, String message) {
}
