// Stand-in for the platform's logging helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public final class LogUtil {
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    public static LoggerEx getLogger(String name) {
        return LoggerEx.newBuilder().build(name);
    }

    /** Logs the message at most once a minute per logger and message. */
    public static void logOncePerMinute(LoggerEx logger, Level level, String message, Throwable t) {
        long now = System.currentTimeMillis();
        String key = logger.getName() + '\u0000' + message;
        Long last = LAST.get(key);
        if (last == null || now - last >= 60_000L) {
            LAST.put(key, now);
            logger.log(level, message, t);
        }
    }
}
