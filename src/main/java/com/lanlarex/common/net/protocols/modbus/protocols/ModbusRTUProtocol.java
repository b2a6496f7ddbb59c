/*
 * Frames Modbus PDUs for an RTU serial link over one ModbusConnection. write builds slave id,
 * function code, PDU data and CRC-16 in the buffer _baos and passes the frame to the connection.
 * read(pdu) collects incoming bytes into that same buffer until a CRC matches or five seconds
 * pass, then hands the body to the PDU. read() instead parses a read-registers request. Because
 * write and read(pdu) both reset and refill _baos, their calls must not overlap.
 */
package com.lanlarex.common.net.protocols.modbus.protocols;

import com.lanlarex.common.net.protocols.modbus.connections.ModbusConnection;
import com.lanlarex.common.net.protocols.modbus.functions.ModbusPdu;
import com.lanlarex.common.net.protocols.modbus.functions.ReadHoldingRegisters;
import com.lanlarex.common.net.protocols.modbus.functions.ReadInputRegisters;
import com.lanlarex.common.utils.HexUtils;
import com.integpg.system.ArrayUtils;
import com.integpg.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ModbusRTUProtocol extends ModbusProtocol {

    private final ModbusConnection _modbusConnection;
    private final int _slaveId;

    /**
     * _inputStream is set in the constructor and replaced by each read(pdu); _dataInputStream
     * wraps only the constructor's stream and is the one read() uses.
     */
    private InputStream _inputStream = null;
    private DataInputStream _dataInputStream = null;
    private OutputStream _outputStream = null;
    private DataOutputStream _dataOutputStream;

    private final ByteArrayOutputStream _baos = new ByteArrayOutputStream();
    private final DataOutputStream _dos = new DataOutputStream(_baos);

    public ModbusRTUProtocol(ModbusConnection modbusConnection, int slaveId) {
        _modbusConnection = modbusConnection;
        _slaveId = slaveId;

        // Skipping what is already available keeps a stale reply from being taken as the answer to
        // the first request. Failures are only logged, through the base class's default logger
        // because setLog cannot have run yet, and the stream fields may stay null.
        try {
            // discard any pending bytes
            _inputStream = _modbusConnection.getInputStream();
            _dataInputStream = new DataInputStream(_inputStream);
            _inputStream.skip(_inputStream.available());
        } catch (Exception ex) {
            _log.error(ex);
        }
    }

    @Override
    public void write(ModbusPdu pdu) throws IOException {
        try {
            OutputStream outputStream = _modbusConnection.getOutputStream();
            // The DataOutputStream wrapper is rebuilt only when the connection returns a different
            // stream object.
            if (_outputStream != outputStream) {
                _outputStream = outputStream;
                _dataOutputStream = new DataOutputStream(outputStream);
            }

            // slave-id, function-code, message-body, crc
            _baos.reset();
            _dos.writeByte(_slaveId);
            _dos.writeByte(pdu.getFunctionCode());

            _dos.write(pdu.getData());

            // CRC-16 seeded with 0xffff over every byte so far: slave 1, function 3 and four data
            // bytes give six checked bytes and an eight-byte frame. read(pdu) applies the same
            // swapEndian step, so both directions use one byte order.
            int crc = JANOS.CRC16(_baos.toByteArray(), 0, _baos.size(), 0xffff);
            crc = ArrayUtils.swapEndian((short)crc);
            _dos.writeShort(crc);

            _modbusConnection.beginWrite();
            byte[] bytes = _baos.toByteArray();
            String hex = HexUtils.bytesToHex(bytes, 0, bytes.length);
            _log.info("<--  " + hex);
            _modbusConnection.endWrite(bytes, 0, bytes.length);
        }
        catch (IOException ex) {
            _log.error(ex);
            ex.printStackTrace();
            // Any IOException, even one from getOutputStream before beginWrite ran, ends with
            // endWrite(-1) and is rethrown.
            _modbusConnection.endWrite(-1);
            throw ex;
        }
    }

    /**
     * Parses a request frame: slave id and function code as single bytes, then for functions 0x04
     * and 0x03 a 16-bit address and quantity read high byte first, then two CRC bytes so the whole
     * frame is consumed. Any other function code, end of stream or read error logs and returns
     * null.
     */
    public ModbusPdu read() {
        ModbusPdu pdu = null;

        try {


            int slaveId = _inputStream.read();
            System.out.println("slaveId: " + slaveId);
            int function = _inputStream.read();
            System.out.println("function: " + function);
            switch (function) {
                case 0x04: {
                    int address = _dataInputStream.readShort();
                    System.out.println("address: " + address);
                    int quantity = _dataInputStream.readShort();
                    System.out.println("quantity: " + quantity);
                    pdu = new ReadInputRegisters(address, quantity);
                }
                break;
                case 0x03: {
                    int address = _dataInputStream.readShort();
                    System.out.println("address: " + address);
                    int quantity = _dataInputStream.readShort();
                    System.out.println("quantity: " + quantity);
                    pdu = new ReadHoldingRegisters(address, quantity);
                }
                break;
                default:
                    throw new RuntimeException("Unknown PDU function");
            }

            int crc = _dataInputStream.readShort();
            System.out.println("crc: " + Integer.toHexString(crc));
        }
        catch (Exception ex) {
            _log.error("error reading modbus response", ex);
            ex.printStackTrace();
            return null;
        }

        return pdu;
    }

    @Override
    public void read(ModbusPdu pdu) throws Exception {
        try {
            _inputStream = _modbusConnection.getInputStream();

            // Bytes arrive in chunks of up to 512 and are appended to _baos, so a frame split
            // across reads is rejoined.
            byte[] inbuf = new byte[512];
            _baos.reset();

            // When five seconds of uptime pass without a matching CRC, the loop exits and the
            // checks below run on whatever arrived.
            long timeout = JANOS.uptimeMillis() + 5000;
            long totalBytes = 0;
            while (JANOS.uptimeMillis() < timeout) {
                int bytesRead = _inputStream.read(inbuf, 0, inbuf.length);
                totalBytes += bytesRead;
                _log.debug("read(pdu): " + bytesRead + "," + totalBytes);

                _baos.write(inbuf, 0, bytesRead);
                // A frame counts as complete only when nothing more is waiting and the buffer,
                // longer than four bytes, ends in a CRC matching the bytes before it; otherwise
                // reading continues.
                if (0 == _inputStream.available()) {
                    if (_baos.size() > 4) {
                        byte[] bytes = _baos.toByteArray();
                        int crc = ArrayUtils.getShort(bytes, bytes.length - 2);
                        int calculatedCrc = JANOS.CRC16(bytes, 0, bytes.length - 2, 0xffff);
                        calculatedCrc = ArrayUtils.swapEndian((short)calculatedCrc);
                        if (calculatedCrc == crc) {
                            break;
                        }
                    }
                }
            }

            byte[] inBytes = _baos.toByteArray();
            String hex = HexUtils.bytesToHex(inBytes, 0, inBytes.length);
            _log.info(" --> " + hex);
            int slaveId = inBytes[0];
            int functionCode = inBytes[1];
            // A set high bit in the function code marks an exception reply; its third byte is the
            // error code, no response is set and the caller gets an exception.
            if ((functionCode & 0x80) == 0) {
                // Data is everything between the two header bytes and the two CRC bytes: a 9-byte
                // reply yields 5 bytes copied from index 2.
                byte[] data = new byte[inBytes.length - 4];
                ArrayUtils.arraycopy(inBytes, 2, data, 0, data.length);
                pdu.setResponse(data);
            } else {
                int errorCode = inBytes[2];
                System.out.println("errorCode: " + errorCode);
                throw new Exception("Exception reply, error code " + errorCode);
            }

            // Checked again because the loop may have ended on the deadline; on mismatch the
            // response set above is replaced by an empty array before the exception.
            int crc = ArrayUtils.getShort(inBytes, inBytes.length - 2);
            int calculatedCrc = JANOS.CRC16(inBytes, 0, inBytes.length - 2, 0xffff);
            calculatedCrc = ArrayUtils.swapEndian((short)calculatedCrc);
            if (calculatedCrc != crc) {
                _log.warn("calculatedCrc: " + Integer.toHexString(calculatedCrc) + ", crc: " + Integer.toHexString(crc));
                pdu.setResponse(new byte[0]);
                throw new Exception("Bad CRC Check");
            }
        }
        catch (Exception ex) {
            // If the failure came before _baos was reset, the hex logged here is whatever the
            // previous call left in it.
            byte[] inBytes = _baos.toByteArray();
            String hex = HexUtils.bytesToHex(inBytes, 0, inBytes.length);
            _log.warn("< " + hex);
            _log.error(ex);
            ex.printStackTrace();
            throw ex;
        }
    }
}
