// Stand-in for the platform's logging manager: keeps the gateway's recent log events (a log4j appender on the root logger) for queries: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;

import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.logging.LogResults;

public class LoggingManager {
    private final int capacity;
    private final Deque<LogEvent> events = new ArrayDeque<>();
    private final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent e) {
            record(new LogEvent(e.getTimeStamp(), toLevel(e.getLevel()), e.getLoggerName(), e.getRenderedMessage()));
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    /** Starts recording: keeps the last capacity events of the root logger. */
    public LoggingManager(int capacity) {
        this.capacity = capacity;
        appender.setName("gateway-log-buffer");
        LogManager.getRootLogger().addAppender(appender);
    }

    public LogResults queryLogEvents(LogQueryConfig query) {
        long since = query.getWindowMillis() > 0 ? System.currentTimeMillis() - query.getWindowMillis() : Long.MIN_VALUE;
        List<LogEvent> out = new ArrayList<>();
        synchronized (events) {
            for (LogEvent e : events) {
                if (e.timestamp() >= since && e.level().compareTo(query.getMinLevel()) >= 0) {
                    out.add(e);
                }
            }
        }
        return new LogResults(out);
    }

    public void shutdown() {
        LogManager.getRootLogger().removeAppender(appender);
    }

    private void record(LogEvent e) {
        synchronized (events) {
            events.addLast(e);
            while (events.size() > capacity) {
                events.removeFirst();
            }
        }
    }

    private static Level toLevel(org.apache.log4j.Level level) {
        int v = level.toInt();
        if (v >= org.apache.log4j.Level.ERROR_INT) {
            return Level.ERROR;
        }
        if (v >= org.apache.log4j.Level.WARN_INT) {
            return Level.WARN;
        }
        if (v >= org.apache.log4j.Level.INFO_INT) {
            return Level.INFO;
        }
        return v >= org.apache.log4j.Level.DEBUG_INT ? Level.DEBUG : Level.TRACE;
    }
}
