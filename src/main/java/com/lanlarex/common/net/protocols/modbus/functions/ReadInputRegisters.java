/*
 * Function 0x04 request carrying the big-endian start address and register count.
 */
package com.lanlarex.common.net.protocols.modbus.functions;

public class ReadInputRegisters extends ModbusPdu {

    public ReadInputRegisters(int address, int count) {
        super(0x04, addressAndCount(address, count));
    }
}
