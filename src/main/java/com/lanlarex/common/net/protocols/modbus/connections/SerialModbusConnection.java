/*
 * Carries MODBUS traffic over the AUX or COM serial port. The constructor opens and configures the
 * port and registers this object for line-error events, which serialEvent only writes to the
 * system log. beginWrite sets a 1 s receive timeout and endWrite(int) clears it again. endWrite
 * with a frame does the sending: it discards stale input, writes the frame and, on RS-485,
 * switches the transmit drivers on around the write and reads back the echo of what it sent.
 * closeConnection leaves the port open and isConnected always reports true.
 */
package com.lanlarex.common.net.protocols.modbus.connections;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.utils.HexUtils;
import com.integpg.comm.AUXSerialPort;
import com.integpg.comm.COMSerialPort;
import com.integpg.comm.SerialPort;
import com.integpg.comm.SerialPortEvent;
import com.integpg.comm.SerialPortEventListener;
import com.integpg.comm.UnsupportedCommOperationException;
import com.integpg.system.ArrayUtils;
import com.integpg.system.JANOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialModbusConnection extends ModbusConnection implements SerialPortEventListener {
    private SerialPort _serialPort;
    /**
     * Set by setRS485. When true, endWrite drives the AUX port's transmitter and consumes the
     * echo.
     */
    private boolean _is485 = false;
    private int _lastBytesWritten;
    /**
     * Scratch buffer reused for reading back the echo.
     */
    private byte[] _skipBytes = new byte[128];

    /**
     * Port names are matched case-insensitively: "none" is rejected, "aux" selects the AUX port,
     * and "com" or "rs232" selects the COM port. Any other name leaves _serialPort null and skips
     * all configuration.
     */
    public SerialModbusConnection(String portName, int baudRate, int dataBits, int stopBits, int parity) throws Throwable {
        AppLog.info("Creating MODBUS Connection on " + portName + " port");

        if (portName.equalsIgnoreCase("none"))
            throw new IllegalArgumentException("Serial port not selected");

        else if (portName.equalsIgnoreCase("aux"))
            _serialPort = new AUXSerialPort();

        else if (portName.equalsIgnoreCase("com") || portName.equalsIgnoreCase("rs232"))
            _serialPort = new COMSerialPort();

        if (_serialPort != null) {
            try {
                _serialPort.open();
                // Reads block with no time limit until beginWrite or enableReceiveTimeout sets
                // one.
                _serialPort.disableReceiveTimeout();
                _serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);

                // enlarge the input buffer
                _serialPort.setInputBufferSize(512);

                // Logs the size the port reports back rather than the requested value.
                AppLog.info("Set Serial Input Buffer to " + _serialPort.getInputBufferSize() + " bytes");

                _serialPort.addEventListener(this);

                // Each of these notifications arrives in serialEvent.
                _serialPort.notifyOnFramingError(true);
                _serialPort.notifyOnOverrunError(true);
                _serialPort.notifyOnOverrunError(true);
                _serialPort.notifyOnParityError(true);
                _serialPort.notifyOnBreakInterrupt(true);

                // make sure there's nothing in the buffer

                InputStream in = _serialPort.getInputStream();

                // Discards only bytes that have already arrived. Later leftovers are dealt with at
                // the start of each write.
                in.skip(in.available());

            } catch (Exception ex) {
                // Closes the port before rethrowing so a failed setup does not leave it open.
                // initCause returns Throwable, which is why the constructor declares throws
                // Throwable.
                _serialPort.close();
                throw new RuntimeException("unable to open " + portName + " port").initCause(ex);
            }
        }
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
        _serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
    }

    /**
     * Enabling casts the port to AUXSerialPort. Passing false only clears the flag and leaves the
     * port's own RS-485 setting as it was.
     */
    public void setRS485(boolean is485) {
        _is485 = is485;

        if (is485) {
            AppLog.info("Setting MODBUS Connection to use RS-485");
            ((AUXSerialPort) _serialPort).setRS485(is485);
        }
    }

    public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
        AppLog.info("Setting MODBUS Connection read timeout to " + timeout);

        // -1 means no timeout, and any other value, including 0, is passed to
        // enableReceiveTimeout.
        if (-1 == timeout)
            _serialPort.disableReceiveTimeout();
        else
            _serialPort.enableReceiveTimeout(timeout);
    }

    // ---------------------------------------------------------------
    //
    // overrides
    //
    // ---------------------------------------------------------------

    public void closeConnection() {
    }

    public boolean isConnected() {
        return true;
    }

    public InputStream getInputStream() throws IOException {
        return _serialPort.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return _serialPort.getOutputStream();
    }

    /**
     * Sets a 1000 ms read timeout, which endWrite(int) clears. A failure is printed to stderr and
     * nothing else changes.
     */
    public void beginWrite() {
        try {
            _serialPort.enableReceiveTimeout(1000);
        } catch (UnsupportedCommOperationException ex) {
            ex.printStackTrace(System.err);
        }

    }

    public void endWrite(int bytesWritten) {
        _serialPort.disableReceiveTimeout();
    }

    /**
     * Writes length bytes starting at index 0 of bytes. An IOException is rethrown after the
     * drivers are switched off.
     */
    public void endWrite(byte[] bytes, int offset, int length) throws IOException {
        try {

            // if the serial port is 485, we'll need to turn on the drivers

            if (_is485)
                ((AUXSerialPort) _serialPort).enableDrivers(true);

            _lastBytesWritten = length;

            // Bytes already waiting come from earlier traffic. They are logged and skipped so they
            // are not read as part of the reply.
            int bytesAvailableAtStartOfQuery = _serialPort.getInputStream().available();

            if (0 < bytesAvailableAtStartOfQuery) {
                AppLog.warn("there are bytes available at the start of the query: " + bytesAvailableAtStartOfQuery);
                _serialPort.getInputStream().skip(bytesAvailableAtStartOfQuery);
            }

            _serialPort.getOutputStream().write(bytes, 0, length);
            _serialPort.getOutputStream().flush();

            if (_is485) {

                // RS-485 half-duplex receives echoes from the bus.

                long expire = System.currentTimeMillis() + 1000;

                // Busy-waits without sleeping, with the drivers still on, until the whole echo has
                // arrived or 1000 ms pass. On expiry it logs how many bytes did arrive and carries
                // on.
                while (_serialPort.getInputStream().available() < length) {
                    if (System.currentTimeMillis() > expire) {
                        AppLog.info("reading sent bytes expired: " + _serialPort.getInputStream().available());
                        break;
                    }
                }

                // turn the 485 drivers back off
                ((AUXSerialPort) _serialPort).enableDrivers(false);

                // Only a complete echo is read. A partial one stays in the input stream, where the
                // next endWrite skips it as stale input.
                if (length <= _serialPort.getInputStream().available()) {
                    // _skipBytes starts at 128 bytes and grows to the longest frame read back.
                    if (_skipBytes.length < length)
                        _skipBytes = new byte[length];
                    _serialPort.getInputStream().read(_skipBytes, 0, length);

                    // Compares the echo byte for byte with the sent frame and logs the received
                    // bytes in hex when they differ.
                    if (!ArrayUtils.arrayComp(bytes, 0, _skipBytes, 0, length)) {
                        AppLog.info("sent bytes not echoed");
                        AppLog.info("< " + HexUtils.bytesToHex(_skipBytes, 0, length));
                    }
                } else
                    AppLog.error("sent bytes not echoed");
            }

        } catch (IOException ex) {
            // Switches the drivers off before rethrowing, so an I/O error does not leave the
            // RS-485 transmitter enabled on the bus.
            ex.printStackTrace();
            if (_is485)
                ((AUXSerialPort) _serialPort).enableDrivers(false);
            throw ex;
        }
    }

    // ---------------------------------------------------------------
    //
    // serial event listener
    //
    // ---------------------------------------------------------------

    public void serialEvent(SerialPortEvent ev) {

        // The event type is compared as a raw number, and any type not listed here is logged as
        // unknown.
        switch (ev.getEventType()) {
            case 2:
                JANOS.syslog("** parity error");
                break;

            case 4:
                JANOS.syslog("** overrun error");
                break;

            case 8:
                JANOS.syslog("** framing error");
                break;

            case 64:
                JANOS.syslog("** break condition");
                break;

            default:
                JANOS.syslog("** unknown event");
        }

    }

}
