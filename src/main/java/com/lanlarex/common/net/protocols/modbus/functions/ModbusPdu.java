package com.lanlarex.common.net.protocols.modbus.functions;

/**
 * A Modbus request: its function code, the request bytes after it, and the response data once
 * the protocol sets it.
 */
public abstract class ModbusPdu {
    private final int _functionCode;
    private final byte[] _data;
    /**
     * Empty until set, so a read that fails leaves the length at 0.
     */
    private byte[] _response = new byte[0];

    protected ModbusPdu(int functionCode, byte[] data) {
        _functionCode = functionCode;
        _data = data;
    }

    /**
     * Request data of a register address and count, big-endian.
     */
    protected static byte[] addressAndCount(int address, int count) {
        // Example: address 0x0418, count 2 gives 04 18 00 02. Only the low 16 bits of each value
        // are kept.
        return new byte[]{(byte) (address >> 8), (byte) address, (byte) (count >> 8), (byte) count};
    }

    public int getFunctionCode() {
        return _functionCode;
    }

    public byte[] getData() {
        return _data;
    }

    public void setResponse(byte[] response) {
        _response = response;
    }

    public byte[] getResponse() {
        return _response;
    }
}
