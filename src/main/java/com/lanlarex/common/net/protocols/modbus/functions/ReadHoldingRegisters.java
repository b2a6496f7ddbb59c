/*
 * Function 0x03 request; for example, address 0x0418 and count 2 give the data 04 18 00 02.
 */
package com.lanlarex.common.net.protocols.modbus.functions;

public class ReadHoldingRegisters extends ModbusPdu {

    public ReadHoldingRegisters(int address, int count) {
        super(0x03, addressAndCount(address, count));
    }
}
