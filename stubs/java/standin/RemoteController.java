/*
 * Stand-in for a remote I/O controller's TCP protocol on <address>:9200, for the tank-select
 * inputs. It answers a login (126) with a login reply (125), then sends a monitor packet (type 1,
 * and type 2 for the 12-input model "414"), at once and again on each new input mask.
 * Run: RemoteController <address> [model]; each stdin line is the input states as a hex bit mask
 * (bit 0 = input 1).
 */
package standin;

import com.integpg.system.JANOS;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on port 9200 of the given address and starts one daemon thread per client. Each packet,
 * in both directions, is a 1 byte, a big-endian payload length, a CRC16 of the payload seeded with
 * 0, and then the payload. A valid login payload starting with 126 gets a 125 reply and an
 * immediate monitor packet. That client then joins the list that setInputs pushes monitor packets
 * to. Inputs 9 and up are sent in a second packet, which only the 12-input model gets.
 */
public class RemoteController implements AutoCloseable {
    private final ServerSocket _serverSocket;
    private final String _model;
    private final int _inputCount;
    private final List<DataOutputStream> _clients = new ArrayList<>();
    private int _inputs;

    public RemoteController(String address, String model) throws IOException {
        _model = model;
        _inputCount = model.startsWith("414") ? 12 : 8;
        _serverSocket = new ServerSocket();
        _serverSocket.setReuseAddress(true);
        _serverSocket.bind(new InetSocketAddress(InetAddress.getByName(address), 9200));
        Thread thread = new Thread(this::accept, "remote controller " + address);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        RemoteController controller = new RemoteController(args[0], 1 < args.length ? args[1] : "410");
        System.out.println("remote controller " + controller._model + " on " + args[0] + ":9200");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; null != (line = in.readLine()); ) {
            if (!line.trim().isEmpty())
                controller.setInputs(Integer.parseInt(line.trim(), 16));
        }
        controller.close();
    }

    public synchronized void setInputs(int inputs) {
        _inputs = inputs;
        for (DataOutputStream client : new ArrayList<>(_clients))
            sendMonitor(client);
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = _serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "remote controller client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    private void serve(Socket socket) {
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            while (true) {
                if (1 != in.readByte())
                    continue; // keep-alive or noise
                byte[] payload = new byte[in.readShort()];
                int crc = in.readShort() & 0xFFFF;
                in.readFully(payload);
                if (crc != JANOS.CRC16(payload, 0, payload.length, 0) || 126 != payload[0])
                    continue;
                synchronized (this) {
                    send(out, new byte[]{125});
                    _clients.add(out);
                    sendMonitor(out);
                }
            }
        } catch (IOException ex) {
            synchronized (this) {
                _clients.remove(out);
            }
        }
    }

    private void sendMonitor(DataOutputStream out) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream packet = new DataOutputStream(bytes);
            byte[] modelAndVersion = (_model + " v1.0").getBytes();
            packet.writeByte(1);
            packet.writeByte(modelAndVersion.length);
            packet.write(modelAndVersion);
            for (int n = 0; n < 8; n++) {
                packet.writeByte((_inputs >> n) & 1);
                packet.write(new byte[7]);
            }
            packet.write(new byte[8]);
            packet.writeLong(System.currentTimeMillis());
            send(out, bytes.toByteArray());

            if (8 < _inputCount) {
                bytes.reset();
                packet.writeByte(2);
                packet.writeByte(_inputCount - 8);
                for (int n = 8; n < _inputCount; n++) {
                    packet.writeByte((_inputs >> n) & 1);
                    packet.write(new byte[7]);
                }
                packet.writeByte(0);
                packet.writeLong(System.currentTimeMillis());
                send(out, bytes.toByteArray());
            }
        } catch (IOException ex) {
            _clients.remove(out);
        }
    }

    private static void send(DataOutputStream out, byte[] payload) throws IOException {
        out.writeByte(1);
        out.writeShort(payload.length);
        out.writeShort(JANOS.CRC16(payload, 0, payload.length, 0));
        out.write(payload);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        _serverSocket.close();
        synchronized (this) {
            for (DataOutputStream client : _clients)
                client.close();
            _clients.clear();
        }
    }
}
