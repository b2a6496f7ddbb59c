/*
 * Checks ModbusRTUProtocol over a SerialModbusConnection whose aux port is reached through a
 * loopback TCP socket named by the standin.aux.port property. One test reads registers from a
 * FlowMeter, one gets a reply with a corrupted CRC, and one sends a 204-byte frame. Each query
 * writes the PDU and then reads into the same PDU, so its response is set only when a valid reply
 * arrives.
 */
package com.lanlarex.common.net.protocols.modbus;

import com.integpg.system.JANOS;
import com.lanlarex.common.net.protocols.modbus.connections.SerialModbusConnection;
import com.lanlarex.common.net.protocols.modbus.functions.ModbusPdu;
import com.lanlarex.common.net.protocols.modbus.functions.ReadHoldingRegisters;
import com.lanlarex.common.net.protocols.modbus.functions.ReadInputRegisters;
import com.lanlarex.common.net.protocols.modbus.protocols.ModbusRTUProtocol;
import com.lanlarex.common.system.Application;
import org.junit.jupiter.api.Test;
import standin.FlowMeter;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Modbus RTU through SerialModbusConnection on the stand-in AUX port in RS-485 mode.
 */
class ModbusRTUProtocolTest {

    private static ModbusRTUProtocol protocolOnAuxPort(int port) throws Throwable {
        // The name is set before anything can load a logger that reads it.
        Application.setAppName("FlourFlow");
        System.setProperty("standin.aux.port", String.valueOf(port));
        SerialModbusConnection connection = new SerialModbusConnection("aux", 9600, 8, 1, 2);
        connection.setRS485(true);
        connection.enableReceiveTimeout(10000);
        return new ModbusRTUProtocol(connection, 1);
    }

    private static ModbusPdu query(ModbusRTUProtocol protocol, ModbusPdu pdu) throws Exception {
        protocol.write(pdu);
        protocol.read(pdu);
        return pdu;
    }

    @Test
    void readsTheTotalizerRegisters() throws Throwable {
        // Binding port 0 finds a free port, which is then closed so FlowMeter can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = free.getLocalPort();
            free.close();
            try (FlowMeter meter = new FlowMeter(port, 1)) {
                meter.setRaw(0x12345678);
                ModbusRTUProtocol protocol = protocolOnAuxPort(port);
                // The request data is 04 18 00 02; the response is the byte count 4, then
                // registers 0x1234 and 0x5678 taken from the raw value.
                assertArrayEquals(new byte[]{4, 0x12, 0x34, 0x56, 0x78}, query(protocol, new ReadHoldingRegisters(0x0418, 2)).getResponse());
                // an exception reply sets no response and fails the read
                ModbusPdu refused = new ReadInputRegisters(0x0418, 2);
                assertThrows(Exception.class, () -> query(protocol, refused));
                assertEquals(0, refused.getResponse().length);
            }
        }
    }

    @Test
    void refusesAReplyWithABadCrc() throws Throwable {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try (Socket socket = device.accept()) {
                    // Reads an 8-byte request: address, function, four data bytes and a two-byte
                    // CRC.
                    new DataInputStream(socket.getInputStream()).readFully(new byte[8]);
                    byte[] reply = {1, 3, 4, 0, 0, 0x30, 0x39, 0, 0};
                    // The CRC covers the first seven bytes; XOR with 0x0101 flips one bit in each
                    // CRC byte, so the check must fail.
                    int crc = JANOS.CRC16(reply, 0, 7, 0xFFFF) ^ 0x0101;
                    // The CRC is sent low byte first.
                    reply[7] = (byte) crc;
                    reply[8] = (byte) (crc >> 8);
                    socket.getOutputStream().write(reply);
                    // Waits for a byte or the close, keeping the connection open while the client
                    // reads.
                    socket.getInputStream().read();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            thread.start();
            ModbusRTUProtocol protocol = protocolOnAuxPort(device.getLocalPort());
            ModbusPdu pdu = new ReadHoldingRegisters(0x0418, 2);
            assertThrows(Exception.class, () -> query(protocol, pdu));
            assertEquals(0, pdu.getResponse().length);
        }
    }

    @Test
    void readsBackTheEchoOfAFrameLongerThan128Bytes() throws Throwable {
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ModbusRTUProtocol protocol = protocolOnAuxPort(device.getLocalPort());
            // An anonymous subclass builds a function 0x10 request with 200 zero data bytes, so
            // 1+1+200+2 = 204 bytes go on the wire.
            ModbusPdu pdu = new ModbusPdu(0x10, new byte[200]) {
            };
            // The write runs before accept; the listen backlog holds the pending connection until
            // accept takes it.
            protocol.write(pdu);
            try (Socket socket = device.accept()) {
                new DataInputStream(socket.getInputStream()).readFully(new byte[204]);
                // Reply with address 1, function 0x10, start 0 and count 100, with its CRC over
                // the first six bytes.
                byte[] reply = {1, 0x10, 0, 0, 0, 100, 0, 0};
                int crc = JANOS.CRC16(reply, 0, 6, 0xFFFF);
                reply[6] = (byte) crc;
                reply[7] = (byte) (crc >> 8);
                socket.getOutputStream().write(reply);
                // the echo of the request was read back, so the reply comes alone
                protocol.read(pdu);
                // The response is the bytes after the function code, without the CRC.
                assertArrayEquals(new byte[]{0, 0, 0, 100}, pdu.getResponse());
            }
        }
    }
}
