// Stand-in for the platform's logger wrapper over log4j 1.2 (reload4j): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LoggerEx {
    private final Logger logger;

    public LoggerEx(Logger logger) {
        this.logger = logger;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String msg) {
        logger.trace(msg);
    }

    public void trace(String msg, Throwable t) {
        logger.trace(msg, t);
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void tracef(String format, Object... args) {
        logf(Level.TRACE, format, args);
    }

    public void debugf(String format, Object... args) {
        logf(Level.DEBUG, format, args);
    }

    public void infof(String format, Object... args) {
        logf(Level.INFO, format, args);
    }

    public void warnf(String format, Object... args) {
        logf(Level.WARN, format, args);
    }

    public void errorf(String format, Object... args) {
        logf(Level.ERROR, format, args);
    }

    public void log(Level level, String msg, Throwable t) {
        logger.log(level, msg, t);
    }

    // A trailing Throwable argument is logged as the cause, not formatted.
    private void logf(Level level, String format, Object... args) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        Throwable t = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        String msg;
        try {
            msg = args == null || args.length == 0 ? format : String.format(format, args);
        } catch (RuntimeException e) {
            msg = format;
        }
        logger.log(level, msg, t);
    }

    public static class Builder {
        public LoggerEx build(String name) {
            return new LoggerEx(LogManager.getLogger(name));
        }

        public LoggerEx build(String prefix, String name) {
            return build(prefix + "." + name);
        }
    }
}
