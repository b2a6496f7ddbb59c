/*
 * Stand-in for the controller runtime's com.integpg.comm.AUXSerialPort. The bus is a TCP
 * connection to 127.0.0.1 on the port of the system property standin.aux.port (default 10502),
 * where the flow meter stand-in listens; with no meter there the port opens all the same. In
 * RS-485 mode the bytes written while the drivers are on come back into the input, as on a bus.
 */
package com.integpg.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class AUXSerialPort extends SerialPort {
    private Socket _socket;
    private OutputStream _bus;
    private boolean _rs485;
    private boolean _driversEnabled;

    @Override
    public void open() {
        try {
            _socket = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("standin.aux.port", 10502));
            _bus = _socket.getOutputStream();
            InputStream in = _socket.getInputStream();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[256];
                try {
                    for (int count; -1 != (count = in.read(buffer)); )
                        received(buffer, 0, count);
                } catch (IOException ex) {
                    System.out.println("aux port: " + ex);
                }
            }, "stand-in aux port");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException ex) {
            System.out.println("aux port: nothing wired (" + ex.getMessage() + ")");
        }
    }

    @Override
    public void close() {
        try {
            if (null != _socket)
                _socket.close();
        } catch (IOException ex) {
            System.out.println("aux port: " + ex);
        }
    }

    public void setRS485(boolean rs485) {
        _rs485 = rs485;
    }

    public void enableDrivers(boolean enable) {
        _driversEnabled = enable;
    }

    @Override
    protected void send(byte[] bytes, int off, int len) throws IOException {
        if (_rs485 && _driversEnabled)
            received(bytes, off, len);
        if (null != _bus)
            _bus.write(bytes, off, len);
    }
}
