/*
 * Stand-in for the controller runtime's com.integpg.comm.SerialPort. Nothing is wired to it:
 * it opens, and a read waits out the receive timeout and gives 0 bytes. Subclasses hand bytes
 * in with received(); writes go to send(), which drops them here.
 */
package com.integpg.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

public abstract class SerialPort {
    private final ArrayDeque<Byte> _received = new ArrayDeque<>();
    private int _receiveTimeout = -1;
    private int _inputBufferSize = 256;

    private final InputStream _inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return 1 == read(one, 0, 1) ? one[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] bytes, int off, int len) throws IOException {
            synchronized (_received) {
                long expire = System.currentTimeMillis() + _receiveTimeout;
                try {
                    while (_received.isEmpty()) {
                        long wait = expire - System.currentTimeMillis();
                        if (-1 == _receiveTimeout)
                            _received.wait();
                        else if (0 < wait)
                            _received.wait(wait);
                        else
                            return 0;
                    }
                } catch (InterruptedException ex) {
                    throw new IOException("interrupted", ex);
                }
                int count = 0;
                while (count < len && !_received.isEmpty())
                    bytes[off + count++] = _received.poll();
                return count;
            }
        }

        @Override
        public int available() {
            synchronized (_received) {
                return _received.size();
            }
        }

        @Override
        public long skip(long n) {
            synchronized (_received) {
                long count = 0;
                for (; count < n && !_received.isEmpty(); count++)
                    _received.poll();
                return count;
            }
        }
    };

    private final OutputStream _outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int off, int len) throws IOException {
            send(bytes, off, len);
        }
    };

    protected void received(byte[] bytes, int off, int len) {
        synchronized (_received) {
            for (int i = off; i < off + len; i++)
                _received.add(bytes[i]);
            _received.notifyAll();
        }
    }

    protected void send(byte[] bytes, int off, int len) throws IOException {
    }

    public void open() throws IOException {
    }

    public void close() {
    }

    /**
     * All four settings are ignored in this stub, unlike the runtime's serial ports, which apply
     * the baud rate, data bits, stop bits and parity.
     */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
    }

    public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
        _receiveTimeout = timeout;
    }

    public void disableReceiveTimeout() {
        _receiveTimeout = -1;
    }

    public void setInputBufferSize(int size) {
        _inputBufferSize = size;
    }

    public int getInputBufferSize() {
        return _inputBufferSize;
    }

    /**
     * The listener is dropped in this stub, so no serial event ever reaches it; the runtime
     * delivers events to the listener that is added.
     */
    public void addEventListener(SerialPortEventListener listener) {
    }

    public void notifyOnFramingError(boolean enable) {
    }

    public void notifyOnOverrunError(boolean enable) {
    }

    public void notifyOnParityError(boolean enable) {
    }

    public void notifyOnBreakInterrupt(boolean enable) {
    }

    public InputStream getInputStream() {
        return _inputStream;
    }

    public OutputStream getOutputStream() {
        return _outputStream;
    }
}
