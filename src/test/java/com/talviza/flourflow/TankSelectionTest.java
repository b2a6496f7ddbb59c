/*
 * Drives source and destination tank selection from RemoteController hosts on loopback addresses,
 * and checks how one JniorConnection reads a split frame and orders its events against a
 * hand-built device socket. Tank listeners push "tank name" strings into a shared queue.
 * nextChange pulls them one at a time and folds duplicates, so each assertion sees the next
 * distinct selection. In each tank test the config string is written and loaded through
 * TestSupport before the tank object is built, given its listener and started with init.
 */
package com.talviza.flourflow;

import com.integpg.system.JANOS;
import org.junit.jupiter.api.Test;
import standin.RemoteController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EventObject;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tank selection over JniorConnection against stand-in remote controllers.
 */
class TankSelectionTest {
    /**
     * Filled by listener callbacks that may come from more than one host thread, so it is a
     * blocking, thread-safe queue.
     */
    private final LinkedBlockingQueue<String> _changes = new LinkedBlockingQueue<>();
    /**
     * The value handed out last. JUnit builds a fresh test instance for each method by default, so
     * this is null again at the start of every test.
     */
    private String _lastChange;

    /**
     * The next other change: the hosts' threads may both report the same one.
     */
    private String nextChange() throws InterruptedException {
        String change;
        do {
            // Waits up to 20 seconds for each entry and drops one equal to the previous value, so
            // if both hosts report "2 Rye" the second copy is skipped. The same selection reported
            // twice in a row would also be swallowed, so no sequence below expects one value twice
            // running.
            change = _changes.poll(20, TimeUnit.SECONDS);
        } while (null != change && change.equals(_lastChange));
        // A timed-out poll gives null; "no change" is then returned and remembered, so the failing
        // assertion shows what never arrived.
        return _lastChange = (null == change ? "no change" : change);
    }

    @Test
    void oneInputSelectsItsTankAcrossHosts() throws Exception {
        // host one gives overall inputs 1 to 4; the 12-input host's inputs 9 to 12 follow as 5 to 8
        TestSupport.config("{\"SourceHosts\":["
                + "{\"IpAddress\":\"127.0.0.2\",\"StartingInput\":1,\"InputCount\":4,\"Names\":\"Wheat,Rye\"},"
                + "{\"IpAddress\":\"127.0.0.3\",\"StartingInput\":9,\"InputCount\":4}],\"DestinationHosts\":[]}");
        try (RemoteController first = new RemoteController("127.0.0.2", "410");
             RemoteController second = new RemoteController("127.0.0.3", "414")) {
            SourceTanks sourceTanks = new SourceTanks();
            // The listener goes in before init so that the first report, tank 0 with an empty
            // name, is caught by the assertion right after.
            sourceTanks.tankChangedListener((tank, name) -> _changes.add(tank + " " + name));
            sourceTanks.init();
            assertEquals("0 ", nextChange());

            // Mask 0x2 is input 2 of host one, which is overall input 2 and takes the second name,
            // Rye.
            first.setInputs(0x2);
            assertEquals("2 Rye", nextChange());
            // 0x6 sets inputs 2 and 3 together; two inputs at once give tank -1 with no name.
            first.setInputs(0x6);
            assertEquals("-1 ", nextChange());
            // 0x4 leaves input 3 alone; only two names are given, so the name falls back to the
            // tank number, "3 3".
            first.setInputs(0x4);
            assertEquals("3 3", nextChange());
            first.setInputs(0x0);
            assertEquals("0 ", nextChange());

            // input 10 of the second host travels in its extended packet
            second.setInputs(1 << 9);
            // Bit 9 is host two's input 10. Its inputs 9 to 12 map to overall 5 to 8, so input 10
            // becomes 5 + (10 - 9) = 6.
            assertEquals("6 6", nextChange());
            // input 5 of the first host lies outside its range and changes nothing
            first.setInputs(0x10);
            // Had host one's input 5 counted, clearing host two would leave tank 5 and not 0.
            second.setInputs(0x0);
            assertEquals("0 ", nextChange());
        }
    }

    @Test
    void aHostPastOverallInput32ClearsOnlyItsOwnInputs() throws Exception {
        // three hosts that never answer take overall inputs 1 to 36; the last host's input 1 is 37
        String silent = "{\"IpAddress\":\"127.0.0.4\",\"StartingInput\":1,\"InputCount\":12},";
        TestSupport.config("{\"SourceHosts\":[],\"DestinationHosts\":[" + silent + silent + silent
                + "{\"IpAddress\":\"127.0.0.3\",\"StartingInput\":1,\"InputCount\":4}]}");
        try (RemoteController host = new RemoteController("127.0.0.3", "410")) {
            DestinationTanks destinationTanks = new DestinationTanks();
            destinationTanks.tankChangedListener((tank, name) -> _changes.add(tank + " " + name));
            destinationTanks.init();
            assertEquals("0 ", nextChange());
            // Mask 0x1 is this host's input 1, overall 36 + 1 = 37, which is above 32; clearing it
            // must bring the selection back to 0.
            host.setInputs(0x1);
            assertEquals("37 37", nextChange());
            host.setInputs(0x0);
            assertEquals("0 ", nextChange());
        }
    }

    @Test
    void aFrameInTwoPiecesIsReadWholeAndADropIsReported() throws Exception {
        // Events are kept in arrival order so the assertions check their sequence.
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        JniorConnection connection = new JniorConnection();
        connection.addConnectionListener(new JniorConnectionListener() {
            public void connectionAttempt(EventObject evt) {
                events.add("attempt");
            }

            public void connectionEstablished(EventObject evt) {
                events.add("established");
            }

            public void connectionLost(EventObject evt) {
                events.add("lost");
            }

            public void monitorReceived(EventObject evt) {
                // The input states are read inside the callback, so the string holds the value
                // that the monitor frame has just set.
                events.add("monitor " + connection.getInputStates());
            }
        });
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single
        // connection.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            connection.setIpAddress("127.0.0.1");
            connection.setPort(device.getLocalPort());
            // Started only after the listener, address and port are set, so the first attempt is
            // reported and goes to this socket.
            connection.start();
            try (Socket socket = device.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // The login is read and skipped (one byte, a 16-bit length, then that length plus
                // 2 bytes), so the monitor frame follows a complete login.
                in.readByte();
                short loginLength = in.readShort();
                in.readFully(new byte[2 + loginLength]);

                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream monitor = new DataOutputStream(payload);
                monitor.writeByte(1);
                monitor.writeByte(8);
                monitor.writeBytes("410 v1.0");
                // Eight 8-byte blocks, and only block 2 starts with 1; the assertion below expects
                // this to read as input states 4.
                for (int n = 0; n < 8; n++) {
                    monitor.writeByte(2 == n ? 1 : 0);
                    monitor.write(new byte[7]);
                }
                monitor.write(new byte[8]);
                monitor.writeLong(0);
                // The payload is 1 + 1 + 8 + 64 + 8 + 8 = 90 bytes.
                byte[] data = payload.toByteArray();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(frame);
                // One byte, a 16-bit length, the CRC16 of the payload from seed 0, then the
                // payload: a 5-byte header and 95 bytes in all.
                out.writeByte(1);
                out.writeShort(data.length);
                out.writeShort(JANOS.CRC16(data, 0, data.length, 0));
                out.write(data);
                byte[] bytes = frame.toByteArray();
                // Only the header and the first 15 payload bytes go out, so the reader has to wait
                // for the rest instead of treating the short read as a frame.
                socket.getOutputStream().write(bytes, 0, 20);
                socket.getOutputStream().flush();
                Thread.sleep(200); // the rest comes in a later segment
                socket.getOutputStream().write(bytes, 20, bytes.length - 20);
                assertEquals("attempt", events.poll(20, TimeUnit.SECONDS));
                assertEquals("established", events.poll(20, TimeUnit.SECONDS));
                assertEquals("monitor 4", events.poll(20, TimeUnit.SECONDS));
            }
            // The accepted socket closed when the block above ended; closing the listener too
            // leaves nothing to reconnect to.
            device.close();
            // the drop of a connection that worked is reported before the next attempt
            assertEquals("lost", events.poll(20, TimeUnit.SECONDS));
        } finally {
            // In finally, so the connection is closed even when an assertion fails.
            connection.close();
        }
    }
}
