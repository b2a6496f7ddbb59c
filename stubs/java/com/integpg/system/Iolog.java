/*
 * Stand-in for the controller runtime's com.integpg.system.Iolog. refresh(time) takes the
 * local I/O changes logged after that time; the events come newest first.
 */
package com.integpg.system;

import java.util.ArrayList;

public class Iolog {
    private static final ArrayList<IoEvent> INPUT_LOG = new ArrayList<>();
    private static final ArrayList<IoEvent> OUTPUT_LOG = new ArrayList<>();
    private static long _lastTimestamp;

    private IoEvent[] _inputEvents = new IoEvent[0];
    private IoEvent[] _outputEvents = new IoEvent[0];

    static synchronized void logInputChange(int states, int mask) {
        // each event gets its own millisecond, so a refresh from one event's time takes the next
        _lastTimestamp = Math.max(System.currentTimeMillis(), _lastTimestamp + 1);
        INPUT_LOG.add(new IoEvent(_lastTimestamp, states, mask));
    }

    public void refresh(long time) {
        synchronized (Iolog.class) {
            _inputEvents = after(INPUT_LOG, time);
            _outputEvents = after(OUTPUT_LOG, time);
        }
    }

    private static IoEvent[] after(ArrayList<IoEvent> log, long time) {
        ArrayList<IoEvent> events = new ArrayList<>();
        for (int i = log.size() - 1; i >= 0 && log.get(i).timestamp > time; i--)
            events.add(log.get(i));
        return events.toArray(new IoEvent[0]);
    }

    public IoEvent[] getInputEvents() {
        return _inputEvents;
    }

    public IoEvent[] getOutputEvents() {
        return _outputEvents;
    }
}
