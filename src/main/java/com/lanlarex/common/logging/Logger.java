/*
 * Formats messages by severity with a short prefix (## vital, ?? debug, * warn, ** error, ***
 * fatal, none for info) and writes each as a line to a PrintStream. Subclasses must install that
 * stream through setPrintStream before anything is logged. Errors that carry a throwable are also
 * passed to AppLog. Output goes through synchronized println and print, so concurrent callers on
 * one Logger write whole lines.
 */
package com.lanlarex.common.logging;

import java.io.PrintStream;

public abstract class Logger {

    protected PrintStream _printStream;
    protected boolean _finalized=false;

    protected void setPrintStream(PrintStream printStream) {
        _printStream = printStream;
    }

    public PrintStream getPrintStream() {
        return _printStream;
    }

    /**
     * Ignores the size here and returns this so the call can be chained.
     */
    public Logger setMaxSizeKB(int maxSizeKB) {
        return this;
    }

    protected abstract void flush();

    public void vital(String vitalString) {
        println(String.format("## %s", vitalString));
    }

    public void info(String infoString) {
        println(infoString);
    }

    public void debug(String debugString) {
        println(String.format("?? %s", debugString));
    }

    public void warn(String warningString) {
        println(String.format(" * %s", warningString));
    }

    /**
     * When the throwable has no message, its class name is printed in its place. A null ex falls
     * back to the plain error(String) and skips AppLog.
     */
    public void error(String errorString, Throwable ex) {
        if ( null!=ex ) {
            String exceptionMessage = ex.getMessage();

            if ( null==exceptionMessage)
                exceptionMessage=ex.getClass().getName();

            println(String.format("** %s: %s", errorString, exceptionMessage));
            AppLog.error(errorString,ex);

        } else
            error(errorString);
    }

    public void error(String errorString) {
        println(String.format("** %s", errorString));
    }

    /**
     * Prints the throwable's message as is, which may be the text null, and always forwards the
     * throwable to AppLog.
     */
    public void error(Throwable ex) {
        println(String.format("** %s",ex.getMessage()));
        AppLog.error(ex);
    }

    public void fatal(String fatalString) {
        println(String.format("*** %s", fatalString));
    }

    protected synchronized void println(String s) {
        _printStream.println(s);
    }

    protected synchronized void print(String s) {
        _printStream.print(s);
    }

    public synchronized void writeln(String s) {
        _printStream.print(s);
    }
}
