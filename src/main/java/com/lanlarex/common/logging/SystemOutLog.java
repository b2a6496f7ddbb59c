/*
 * Holds one Logger, made at class load, that prints to System.out; getLogger answers that same
 * instance.
 */
package com.lanlarex.common.logging;

/**
 * A Logger on System.out.
 */
public class SystemOutLog extends Logger {

    private static final SystemOutLog LOGGER = new SystemOutLog();

    private SystemOutLog() {
        setPrintStream(System.out);
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected void flush() {
        _printStream.flush();
    }
}
