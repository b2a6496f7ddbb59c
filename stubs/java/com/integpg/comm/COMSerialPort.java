/*
 * Stand-in for the controller runtime's com.integpg.comm.COMSerialPort; nothing is wired to it.
 */
package com.integpg.comm;

public class COMSerialPort extends SerialPort {
}
