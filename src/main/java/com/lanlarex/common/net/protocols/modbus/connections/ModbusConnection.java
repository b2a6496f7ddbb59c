package com.lanlarex.common.net.protocols.modbus.connections;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link a Modbus protocol talks over; a write is framed by beginWrite and endWrite.
 */
public abstract class ModbusConnection {

    public abstract void closeConnection();

    public abstract boolean isConnected();

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    /**
     * Call beginWrite before writing to the output stream, and one of the endWrite forms after,
     * with the count or the bytes written.
     */
    public abstract void beginWrite();

    public abstract void endWrite(int bytesWritten);

    public abstract void endWrite(byte[] bytes, int offset, int length) throws IOException;
}
