/*
 * Runs one daemon thread that reads the controller's message pump and keeps only messages of the
 * application's type. It parses their UTF-8 text as JSON and hands it to the listener registered
 * under its "Message" value. The listener map is shared and locked, because the pump thread reads
 * it while other threads may add to it.
 */
package com.lanlarex.common.messagepump;

import com.integpg.system.MessagePump;
import com.integpg.system.SystemMsg;
import com.lanlarex.common.logging.AppLog;

import java.util.HashMap;
import java.util.Json;

/**
 * Takes the application's messages from the controller's message pump and hands each to the
 * listener registered under its "Message" name; postMessage sends a message on the pump.
 */
public class MessagePumpEngine implements Runnable {

    private static final HashMap<String, MessagePumpAppMessageListener> LISTENERS = new HashMap<>();
    private static final MessagePump MESSAGE_PUMP = new MessagePump();

    private final int _appId;

    private MessagePumpEngine(int appId) {
        _appId = appId;
    }

    public static void addListener(String messageName, MessagePumpAppMessageListener listener) {
        synchronized (LISTENERS) {
            // A second listener under the same name replaces the first.
            LISTENERS.put(messageName, listener);
        }
    }

    /**
     * Starts the thread that takes the messages of type appId.
     */
    public static void start(int appId) {
        // The pump is opened before the thread starts, so the thread never reads from an unopened
        // pump.
        MESSAGE_PUMP.open();
        Thread thread = new Thread(new MessagePumpEngine(appId), "MessagePumpEngine");
        // Daemon, so this thread alone does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public static void postMessage(SystemMsg systemMsg) {
        MESSAGE_PUMP.postMessage(systemMsg);
    }

    public void run() {
        while (true) {
            try {
                SystemMsg systemMsg = MESSAGE_PUMP.getMessage();
                if (_appId != systemMsg.type)
                    continue;

                Json json = new Json(new String(systemMsg.msg, "UTF-8"));
                MessagePumpAppMessageListener listener;
                synchronized (LISTENERS) {
                    listener = LISTENERS.get(json.getString("Message"));
                }
                // A message whose name has no registered listener is dropped silently.
                if (null != listener)
                    listener.applicationMessageReceived(json);

            } catch (Exception ex) {
                // Any failure, whether in decoding or in a listener, is logged and the loop takes
                // the next message.
                AppLog.error("error handling message pump message", ex);
            }
        }
    }
}
