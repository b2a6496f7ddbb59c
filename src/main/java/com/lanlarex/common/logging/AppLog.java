/*
 * Writes each line both to System.out and to the rolling log file named after the application.
 * Warnings get the prefix " * " and errors "** ", while stack traces go only to the file.
 */
package com.lanlarex.common.logging;

import com.lanlarex.common.system.Application;

/**
 * The application's own log, <name>.log, echoed on System.out. Logger.error calls in here, so
 * nothing here calls Logger.error.
 */
public class AppLog {

    /**
     * Built when the class loads, so the application name must be set first; a null name makes the
     * file name "null.log".
     */
    private static final Logger LOG = BakFileLog.getLogger(Application.getAppName() + ".log");

    private static void println(String s) {
        System.out.println(s);
        LOG.println(s);
    }

    public static void info(String infoString) {
        println(infoString);
    }

    public static void warn(String warningString) {
        println(String.format(" * %s", warningString));
    }

    public static void error(String errorString) {
        println(String.format("** %s", errorString));
    }

    public static void error(String errorString, Throwable ex) {
        println(String.format("** %s: %s", errorString, ex));
        ex.printStackTrace(LOG.getPrintStream());
    }

    public static void error(Throwable ex) {
        println(String.format("** %s", ex));
        ex.printStackTrace(LOG.getPrintStream());
    }
}
