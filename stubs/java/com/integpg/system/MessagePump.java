/*
 * Stand-in for the controller runtime's com.integpg.system.MessagePump. A posted message prints
 * one line "msg <type> <text>" on stdout and is kept in POSTED for tests; a line
 * "msg <type> <text>" typed on the program's stdin (StandInConsole) arrives as a message.
 */
package com.integpg.system;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePump {
    public static final LinkedBlockingQueue<SystemMsg> POSTED = new LinkedBlockingQueue<>();
    private static final LinkedBlockingQueue<SystemMsg> INCOMING = new LinkedBlockingQueue<>();

    private boolean _open;

    public void open() {
        _open = true;
        StandInConsole.start();
    }

    static void deliver(SystemMsg systemMsg) {
        INCOMING.add(systemMsg);
    }

    public SystemMsg getMessage() throws IOException {
        if (!_open)
            throw new IOException("message pump not open");
        try {
            return INCOMING.take();
        } catch (InterruptedException ex) {
            throw new IOException("interrupted", ex);
        }
    }

    public void postMessage(SystemMsg systemMsg) {
        System.out.println(systemMsg);
        POSTED.add(systemMsg);
    }

    public void close() {
        _open = false;
    }
}
