/*
 * Stand-in for the controller runtime's com.integpg.comm.SerialPortEvent.
 */
package com.integpg.comm;

public class SerialPortEvent {
    private final int _eventType;

    public SerialPortEvent(int eventType) {
        _eventType = eventType;
    }

    public int getEventType() {
        return _eventType;
    }
}
