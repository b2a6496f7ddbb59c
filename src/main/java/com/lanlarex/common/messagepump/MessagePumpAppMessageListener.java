package com.lanlarex.common.messagepump;

import java.util.Json;

/**
 * Takes the application messages registered under its message name with MessagePumpEngine.
 */
public interface MessagePumpAppMessageListener {
    /**
     * Runs on the MessagePumpEngine thread; an exception is logged and the next message is still
     * taken.
     */
    void applicationMessageReceived(Json commandJson);
}
