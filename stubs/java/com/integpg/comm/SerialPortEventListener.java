/*
 * Stand-in for the controller runtime's com.integpg.comm.SerialPortEventListener.
 */
package com.integpg.comm;

public interface SerialPortEventListener {
    void serialEvent(SerialPortEvent ev);
}
