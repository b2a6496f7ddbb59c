/*
 * Starts the whole program once for the class, using a registry file, two RemoteController objects
 * at the configured hosts, a FlowMeter on the aux port, and console commands that drive inputs and
 * messages. The tests then share that one running program. One checks that the registry moves into
 * the config file, one exchanges messages through the pump, and one drives transfer sessions and
 * reads the CSV rows they write. Because the state is shared, the meter stays open until the
 * session test itself closes it.
 */
package com.talviza.flourflow;

import com.integpg.system.ConsoleProcess;
import com.integpg.system.JANOS;
import com.integpg.system.MessagePump;
import com.integpg.system.StandInConsole;
import com.integpg.system.SystemMsg;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.FlowMeter;
import standin.RemoteController;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Json;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program as its start joins it, on stand-in remote controllers, flow meter and console.
 */
class FlourFlowTest {
    private static RemoteController _source;
    private static RemoteController _destination;
    private static FlowMeter _meter;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.removeConfig();
        // The registry file named by janos.registry is written before main; Destination2Host=none
        // leaves only one destination.
        Files.writeString(Path.of(System.getProperty("janos.registry")), String.join("\n",
                "AppData/FlourFlow/SensorId=S1",
                "AppData/FlourFlow/SourceHost=127.0.0.2",
                "AppData/FlourFlow/SourceInputCount=4",
                "AppData/FlourFlow/Destination1Host=127.0.0.3",
                "AppData/FlourFlow/Destination1InputCount=4",
                "AppData/FlourFlow/Destination2Host=none",
                "AppData/FlourFlow/TotalizerQtyPerPulse=2.5",
                "AppData/FlourFlow/TotalizerMultiplier=2", ""));
        // Today's CSV files are deleted so that the row counts asserted below start from empty
        // files.
        for (String file : new String[]{"Production", "Engineering"})
            Files.deleteIfExists(TestSupport.localFile(file + "_S1_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv").toPath());

        _source = new RemoteController("127.0.0.2", "410");
        _destination = new RemoteController("127.0.0.3", "410");
        int port;
        // The try closes the probe socket, freeing the port for FlowMeter.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        _meter = new FlowMeter(port, 1);
        // Set before main, so the program's aux connection reaches the meter.
        System.setProperty("standin.aux.port", String.valueOf(port));

        // Called once here, so every test sees the same running program.
        FlourFlow.main(new String[0]);
    }

    @AfterAll
    static void stop() throws Exception {
        _source.close();
        _destination.close();
        _meter.close();
    }

    @Test
    void registryMovesIntoConfigJsonOnce() throws Exception {
        Json config = new Json(Files.readString(TestSupport.CONFIG));
        assertEquals("S1", config.getString("SensorId"));
        assertEquals("127.0.0.2", ((Json[]) config.get("SourceHosts"))[0].getString("IpAddress"));
        Json[] destinations = (Json[]) config.get("DestinationHosts");
        assertEquals(1, destinations.length);
        assertEquals("127.0.0.3", destinations[0].getString("IpAddress"));
        // The registry value reads back empty rather than the default, so it was blanked after the
        // move.
        assertEquals("", JANOS.getRegistryString("AppData/FlourFlow/SensorId", "not blanked"));

        // the next start loads the file, not the blanked registry
        Config.init();
        assertEquals("S1", Config.getSensorId());
        // The 4 comes from Destination1InputCount, now read from the config file.
        assertEquals(4, Config.getDestinationInputCount(0));
    }

    private static String answer(String request, String reply) throws Exception {
        // Clearing first drops earlier posts, so only replies to this request are seen.
        MessagePump.POSTED.clear();
        StandInConsole.handle("msg 10500 {\"Message\":\"" + request + "\"}");
        // Each poll waits up to 20 s and unrelated messages are skipped; a poll that times out
        // ends the loop and fails the test.
        for (SystemMsg posted; null != (posted = MessagePump.POSTED.poll(20, TimeUnit.SECONDS)); ) {
            String text = new String(posted.msg);
            if (10500 == posted.type && text.startsWith("{\"Message\":\"" + reply + "\""))
                return text;
        }
        throw new AssertionError("no " + reply + " posted for " + request);
    }

    @Test
    void messagesAreAnswered() throws Exception {
        assertTrue(answer("state.get", "state.update").contains("\"TransmissionSession\""));

        String info = answer("application.info.get", "application.info.update");
        assertTrue(info.contains("\"Name\":\"FlourFlow\""));
        assertTrue(info.contains("{\"Version\":\"0.1\",\"Date\":\"13 mar 2019\",\"Notes\":[\"initial implementation\","));

        StandInConsole.handle("msg 10500 {\"Message\":\"reboot\"}");
        // Reboot posts no reply, so the test waits for the console command instead.
        TestSupport.await("reboot -f", () -> ConsoleProcess.COMMANDS.contains("reboot -f"));
    }

    @Test
    void sessionWritesProductionAndEngineeringRows() throws Exception {
        _meter.setRaw(12345);
        // Inputs 0x2 select source tank 2.
        _source.setInputs(0x2);
        TestSupport.await("source tank 2", () -> 2 == SourceTanks.CurrentSelectedTank);
        // Destination input 1 switching on starts the session.
        _destination.setInputs(0x1);
        TestSupport.await("a session", () -> null != TransmissionMonitor.TranmissionSession);
        TransmissionSession session = TransmissionMonitor.TranmissionSession;
        assertEquals(2, session.getSourceTank());

        // Each on/off pair on digital input 1 is one pulse; three pulses at 2.5 per pulse give
        // 7.5.
        for (int pulse = 0; pulse < 3; pulse++) {
            StandInConsole.handle("din 1 1");
            StandInConsole.handle("din 1 0");
        }
        TestSupport.await("three pulses", () -> 7.5 == session.getTotalizedQuantity());

        _destination.setInputs(0x0);
        TestSupport.await("the session's end", () -> null == TransmissionMonitor.TranmissionSession);
        // The date comes from the session's start time, so the file looked up is the one for the
        // session's day.
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date(session.getStartTime()));
        List<String> production = Files.readAllLines(TestSupport.localFile("Production_S1_" + date + ".csv").toPath());
        // Two lines: the header and this session's row.
        assertEquals(2, production.size());
        assertTrue(production.get(0).startsWith("Sensor Id, Start Date"));
        assertTrue(production.get(1).matches("S1, [-0-9]+, [:.0-9]+, [-0-9]+, [:.0-9]+, 8, 2, 1"), production.get(1));
        List<String> engineering = Files.readAllLines(TestSupport.localFile("Engineering_S1_" + date + ".csv").toPath());
        assertTrue(engineering.get(1).endsWith(", 8, 2, 1, 2469.00"), engineering.get(1));

        // no meter reply: -1.00, and the row goes under the same header
        _meter.close();
        _destination.setInputs(0x1);
        TestSupport.await("a second session", () -> null != TransmissionMonitor.TranmissionSession);
        _destination.setInputs(0x0);
        TestSupport.await("the second session's end", () -> null == TransmissionMonitor.TranmissionSession);
        engineering = Files.readAllLines(TestSupport.localFile("Engineering_S1_" + date + ".csv").toPath());
        // The file is re-read after the second session: the header, the first row and the second
        // row.
        assertEquals(3, engineering.size());
        assertTrue(engineering.get(2).endsWith(", 0, 2, 1, -1.00"), engineering.get(2));
    }
}
