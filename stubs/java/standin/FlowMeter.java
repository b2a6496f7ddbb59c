/*
 * Stand-in for the flow meter: a Modbus RTU slave on 127.0.0.1:<port>, where the stand-in AUX
 * port connects. It answers Read Holding Registers (0x03) for its slave id; the totalizer's two
 * registers at 0x0418 hold the raw value, the others 0. Other functions get an exception reply.
 * Run: FlowMeter [port, default 10502] [slave id, default 1]; each stdin line is a new raw value.
 */
package standin;

import com.integpg.system.JANOS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves a loopback TCP port as a Modbus RTU slave, with one daemon thread accepting clients and
 * one daemon thread per client. Unlike Modbus RTU on a serial line, where 3.5 character times of
 * silence end a frame, a frame ends here once its last two bytes match the CRC16 of the bytes
 * before them. A 100 ms read timeout drops a partial frame. Only frames whose first byte matches
 * the slave id get a reply.
 */
public class FlowMeter implements AutoCloseable {
    private static final int TOTALIZER_REGISTER = 0x0418;

    private final ServerSocket _serverSocket;
    private final List<Socket> _clients = new ArrayList<>();
    private final int _slaveId;
    private volatile long _raw;

    public FlowMeter(int port, int slaveId) throws IOException {
        _slaveId = slaveId;
        _serverSocket = new ServerSocket();
        _serverSocket.setReuseAddress(true);
        _serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::accept, "flow meter");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        int port = 0 < args.length ? Integer.parseInt(args[0]) : 10502;
        FlowMeter meter = new FlowMeter(port, 1 < args.length ? Integer.parseInt(args[1]) : 1);
        System.out.println("flow meter on 127.0.0.1:" + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; null != (line = in.readLine()); ) {
            if (!line.trim().isEmpty())
                meter.setRaw(Long.parseLong(line.trim()));
        }
        meter.close();
    }

    public void setRaw(long raw) {
        _raw = raw;
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = _serverSocket.accept();
                synchronized (_clients) {
                    _clients.add(socket);
                }
                Thread thread = new Thread(() -> serve(socket), "flow meter client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    /**
     * A frame ends when its CRC checks; a silence drops what came before it.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(100);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            while (true) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (SocketTimeoutException ex) {
                    frame.reset();
                    continue;
                }
                if (-1 == count)
                    return;
                frame.write(buffer, 0, count);
                byte[] bytes = frame.toByteArray();
                if (4 <= bytes.length && crc(bytes, bytes.length - 2) == ((bytes[bytes.length - 2] & 0xFF) | (bytes[bytes.length - 1] & 0xFF) << 8)) {
                    frame.reset();
                    if (_slaveId == (bytes[0] & 0xFF))
                        out.write(reply(bytes));
                }
            }
        } catch (IOException ex) {
            // client gone
        }
    }

    private byte[] reply(byte[] request) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(_slaveId);
        int function = request[1] & 0xFF;
        if (0x03 == function && 8 == request.length) {
            int address = (request[2] & 0xFF) << 8 | (request[3] & 0xFF);
            int count = (request[4] & 0xFF) << 8 | (request[5] & 0xFF);
            reply.write(function);
            reply.write(2 * count);
            for (int register = address; register < address + count; register++) {
                long value = 0;
                if (TOTALIZER_REGISTER == register)
                    value = _raw >> 16;
                else if (TOTALIZER_REGISTER + 1 == register)
                    value = _raw;
                reply.write((int) (value >> 8));
                reply.write((int) value);
            }
        } else {
            reply.write(function | 0x80);
            reply.write(0x01); // illegal function
        }
        int crc = crc(reply.toByteArray(), reply.size());
        reply.write(crc);
        reply.write(crc >> 8);
        return reply.toByteArray();
    }

    private static int crc(byte[] bytes, int length) {
        return JANOS.CRC16(bytes, 0, length, 0xFFFF);
    }

    @Override
    public void close() throws IOException {
        _serverSocket.close();
        synchronized (_clients) {
            for (Socket client : _clients)
                client.close();
        }
    }
}
