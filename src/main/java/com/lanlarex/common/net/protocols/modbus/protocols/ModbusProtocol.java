/*
 * Base for Modbus framings: subclasses implement write and read on a ModbusPdu, and all of them
 * log through _log, which setLog can replace.
 */
package com.lanlarex.common.net.protocols.modbus.protocols;

import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.logging.SystemOutLog;
import com.lanlarex.common.net.protocols.modbus.functions.ModbusPdu;

public abstract class ModbusProtocol {

    protected Logger _log = SystemOutLog.getLogger();

    public void setLog(Logger log) {
        _log = log;
    }

    public abstract void write(ModbusPdu pdu) throws Exception;

    public abstract void read(ModbusPdu pdu) throws Exception;


}
