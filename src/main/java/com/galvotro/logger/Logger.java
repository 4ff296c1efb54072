/*
 * Wraps a java.util.logging logger named after the class that called getLogger, and passes that
 * name as the source class of every record. The format-string methods check isLoggable before
 * calling String.format. The Supplier methods leave that check to the JDK logger, so a disabled
 * level never builds its message.
 */
package com.galvotro.logger;

import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Logs through java.util.logging under the calling class's name. Messages take String.format
 * arguments and are only built when their level is enabled.
 */
public class Logger {
    /**
     * Given to every logp call as the source class, so records name the caller rather than this
     * wrapper.
     */
    private final String                   name;
    private final java.util.logging.Logger delegate;

    private Logger(String name) {
        this.name = name;
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    /**
     * Names the logger after the class that calls this method.
     */
    public static Logger getLogger() {
        // getCallerClass throws UnsupportedOperationException unless the walker keeps class
        // references.
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new Logger(caller.getName());
    }

    public void trace(String format, Object... args) {
        log(Level.FINEST, format, args);
    }

    public void trace(Supplier<String> message) {
        delegate.logp(Level.FINEST, name, null, message);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    public void debug(Supplier<String> message) {
        delegate.logp(Level.FINE, name, null, message);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void info(Supplier<String> message) {
        delegate.logp(Level.INFO, name, null, message);
    }

    public void warn(String message) {
        delegate.logp(Level.WARNING, name, null, message);
    }

    public void warn(String message, Throwable t) {
        delegate.logp(Level.WARNING, name, null, message, t);
    }

    public void error(String message, Throwable t) {
        delegate.logp(Level.SEVERE, name, null, message, t);
    }

    /**
     * A bad format, such as too few arguments, only throws when the level is enabled, since
     * formatting is skipped otherwise.
     */
    private void log(Level level, String format, Object... args) {
        if (delegate.isLoggable(level)) {
            delegate.logp(level, name, null, String.format(format, args));
        }
    }
}
