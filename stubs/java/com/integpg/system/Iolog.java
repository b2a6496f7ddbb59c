/*
 * Stand-in for the controller runtime's com.integpg.system.Iolog. refresh(time) takes the
 * local I/O changes logged after that time; the events come newest first. The stand-in has no
 * relay outputs, so there are no output events.
 */
package com.integpg.system;

import java.util.ArrayList;

public class Iolog {
    private static final ArrayList<IoEvent> INPUT_LOG = new ArrayList<>();
    private static long _lastTimestamp;

    private IoEvent[] _inputEvents = new IoEvent[0];

    static synchronized void logInputChange(int states, int mask) {
        // each event gets its own millisecond, so a refresh from one event's time takes the next
        _lastTimestamp = Math.max(System.currentTimeMillis(), _lastTimestamp + 1);
        INPUT_LOG.add(new IoEvent(_lastTimestamp, states, mask));
    }

    public void refresh(long time) {
        ArrayList<IoEvent> events = new ArrayList<>();
        synchronized (Iolog.class) {
            for (int i = INPUT_LOG.size() - 1; i >= 0 && INPUT_LOG.get(i).timestamp > time; i--)
                events.add(INPUT_LOG.get(i));
        }
        _inputEvents = events.toArray(new IoEvent[0]);
    }

    public IoEvent[] getInputEvents() {
        return _inputEvents;
    }

    public IoEvent[] getOutputEvents() {
        return new IoEvent[0];
    }
}
