package com.talviza.flourflow;

import org.junit.jupiter.api.Test;
import standin.RemoteController;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tank selection over JniorConnection against stand-in remote controllers.
 */
class TankSelectionTest {
    private final LinkedBlockingQueue<String> _changes = new LinkedBlockingQueue<>();
    private String _lastChange;

    /**
     * The next other change: the hosts' threads may both report the same one.
     */
    private String nextChange() throws InterruptedException {
        String change;
        do {
            change = _changes.poll(20, TimeUnit.SECONDS);
        } while (null != change && change.equals(_lastChange));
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
            sourceTanks.tankChangedListener((tank, name) -> _changes.add(tank + " " + name));
            sourceTanks.init();
            assertEquals("0 ", nextChange());

            first.setInputs(0x2);
            assertEquals("2 Rye", nextChange());
            first.setInputs(0x6);
            assertEquals("-1 ", nextChange());
            first.setInputs(0x4);
            assertEquals("3 3", nextChange());
            first.setInputs(0x0);
            assertEquals("0 ", nextChange());

            // input 10 of the second host travels in its extended packet
            second.setInputs(1 << 9);
            assertEquals("6 6", nextChange());
            // input 5 of the first host lies outside its range and changes nothing
            first.setInputs(0x10);
            second.setInputs(0x0);
            assertEquals("0 ", nextChange());
        }
    }
}
