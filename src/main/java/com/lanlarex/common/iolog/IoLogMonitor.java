/*
 * Polls the controller's I/O signature on its own thread and, when the signature changes,
 * refreshes the I/O log from the last seen timestamp. It hands each new event, oldest first, to
 * the IoLogListeners, splits it into per-channel events for the IoChannelLogListeners, and then
 * signals the end of the batch. Subclasses supply the events through getIoEvents and the channel
 * event type through alertIoChannelListeners. Each listener list is guarded by synchronizing on
 * the list itself, so adding or removing a listener waits until any delivery in progress finishes.
 * The latest event, input event and output event are kept in static fields that every monitor
 * instance shares.
 */
package com.lanlarex.common.iolog;

import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.logging.SystemOutLog;
import com.integpg.system.IoEvent;
import com.integpg.system.Iolog;
import com.integpg.system.JANOS;

import java.text.QuickDateFormat;
import java.util.ArrayList;
import java.util.function.Supplier;

abstract public class IoLogMonitor implements Runnable {

    protected static final QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat("MM/dd/yyyy HH:mm:ss.fff");

    /**
     * Refreshed by run just before each getIoEvents call, so subclasses see the current log
     * contents there.
     */
    protected final Iolog _iolog = new Iolog();
    protected final ArrayList<IoLogListener> _ioLogEventListeners = new ArrayList<>();
    protected final ArrayList<IoChannelLogListener> _ioChannelLogEventListeners = new ArrayList<>();
    protected Logger LOG = SystemOutLog.getLogger();

    private Thread _thd;
    // timestamp of the leading edge of the log
    private long _refreshTimestamp;

    /**
     * These fields are static, so they are shared by all monitors: _lastIoEvent is the newest by
     * timestamp, while the input and output fields hold whatever the matching subclass delivered
     * last.
     */
    protected static IoEvent _lastIoEvent;
    protected static IoEvent _lastInputEvent;
    protected static IoEvent _lastOutputEvent;

    protected IoLogMonitor() {
    }

    /**
     * Starts one polling thread per monitor, named after the concrete class, and a later call does
     * nothing once the thread exists.
     */
    public void start() {
        if ( null==_thd ) {
            _thd = new Thread(this);
            _thd.setName(this.getClass().getName());
            _thd.start();
        }
    }

    public void addIoLogEventListener(IoLogListener ioLogEventListener) {
        synchronized ( _ioLogEventListeners ) {
            _ioLogEventListeners.add(ioLogEventListener);
        }
    }

    public void removeIoLogEventListener(IoLogListener ioLogEventListener) {
        synchronized ( _ioLogEventListeners ) {
            _ioLogEventListeners.remove(ioLogEventListener);
        }
    }

    public void addIoChannelLogEventListener(IoChannelLogListener ioChannelLogEventListener) {
        synchronized ( _ioChannelLogEventListeners ) {
            _ioChannelLogEventListeners.add(ioChannelLogEventListener);
        }
    }

    public void removeIoChannelLogEventListener(IoChannelLogListener ioChannelLogEventListener) {
        synchronized ( _ioChannelLogEventListeners ) {
            _ioChannelLogEventListeners.remove(ioChannelLogEventListener);
        }
    }

    /**
     * Sets the timestamp passed to the next Iolog refresh. After each non-empty batch, run
     * replaces it with the newest event's timestamp, so a value set while running only holds until
     * then.
     */
    public void setRefreshTimestamp(long refreshTimestamp) {
        _refreshTimestamp = refreshTimestamp;
    }

    /**
     * Called right after _iolog.refresh. The array must be ordered newest first, because run walks
     * it from the end and takes element 0 as the newest. Its length is read directly, so the array
     * must not be null.
     */
    protected abstract IoEvent[] getIoEvents();

    public static IoEvent getLastIoEvent() {
        return _lastIoEvent;
    }

    public static IoEvent getLastInputEvent() {
        return _lastInputEvent;
    }

    public static IoEvent getLastOutputEvent() {
        return _lastOutputEvent;
    }

    /**
     * savedSignature starts at -1, so the first pass refreshes unless getIoSignature itself
     * returns -1.
     */
    public void run() {
        long savedSignature = -1;

        while (true) {
            try {
                // The inner loop exits only through an exception. The outer loop prints the
                // exception and resumes polling with savedSignature kept, so a failed batch is not
                // retried until the signature changes again.
                while (true) {
                    long signature = JANOS.getIoSignature();

                    if (savedSignature != signature) {
                        savedSignature = signature;

                        _iolog.refresh(_refreshTimestamp);

                        IoEvent[] ioEvents = getIoEvents();

                        // An empty result leaves _refreshTimestamp unchanged and notifies no
                        // listener.
                        if (0 < ioEvents.length) {

                            if (1 < ioEvents.length)
                                LOG.info(ioEvents.length + " events returned since " + QUICK_DATE_FORMAT.format(_refreshTimestamp));

                            int errorCount = 0; // sometimes the iolog returns events older than the requested time

                            for (int index = ioEvents.length - 1; index >= 0; index--) { // process events from oldest to newest
                                IoEvent ioEvent = ioEvents[index];

                                // Events strictly older than the requested time are counted and
                                // dropped, but an event equal to it is delivered. Example: a
                                // refresh at 5000 that returns 5200, 5000 and 4900 delivers 5000
                                // then 5200 and counts one error.
                                if (ioEvent.timestamp < _refreshTimestamp)
                                    errorCount++;

                                else
                                    alertListenersOfIoEvent(ioEvent);
                            }

                            if (0 != errorCount)
                                LOG.info("iolog returned " + errorCount + " events earlier than the requested time of " + QUICK_DATE_FORMAT.format(_refreshTimestamp));

                            // Index 0 is taken as the newest event, and its timestamp becomes the
                            // start of the next refresh even if every event in the batch was
                            // dropped as too old.
                            _refreshTimestamp = ioEvents[0].timestamp;

                            alertListenersOfEventsProcessed();
                        }
                    }

                    // A 10 ms pause between signature checks limits how fast the loop polls.
                    Thread.sleep(10);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs on the polling thread. If any listener throws, the exception is printed and the
     * remaining listeners, including the channel listeners, miss this event but still receive
     * later ones.
     */
    private void alertListenersOfIoEvent(IoEvent ioEvent) {
        try {
            long t = System.currentTimeMillis();

            // _lastIoEvent only moves forward in time, while the input and output fields below are
            // replaced unconditionally.
            if ((null == _lastIoEvent) || (_lastIoEvent.timestamp < ioEvent.timestamp))
                _lastIoEvent = ioEvent;

            if (this instanceof DigitalInputsIoLogMonitor)
                _lastInputEvent = ioEvent;

            else if (this instanceof RelayOutputsIoLogMonitor)
                _lastOutputEvent = ioEvent;

            synchronized (_ioLogEventListeners) {
                for (IoLogListener ioLogListener : _ioLogEventListeners)
                    if (null != ioLogListener)
                        ioLogListener.onIoEvent(ioEvent);
            }

            // The warning covers the IoLogListeners taken together and excludes the channel
            // listeners. The time is printed in seconds, so 250 ms prints 0.250.
            if (100 < (t = System.currentTimeMillis() - t))
                System.out.println(String.format("process event took %.3f", t / 1000.0));

            alertIoChannelListeners(ioEvent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called for each delivered event after the IoLogListeners. The overload below does the
     * per-channel split when given a factory for the event type.
     */
    public abstract void alertIoChannelListeners(IoEvent ioEvent);

    /**
     * Gives each channel listener one event per channel whose bit is set in the event's mask.
     */
    protected void alertIoChannelListeners(IoEvent ioEvent, Supplier<IoChannelEvent> newChannelEvent) {
        // Channels are 1-based, so bit 0 is channel 1. Example: mask 0b0101 with states 0b0100
        // yields channel 1 off and channel 3 on, each as a fresh object from the supplier.
        // UsageMeter is left at its default.
        for (int bit = 0; bit < 32; bit++) {
            if (0 != (ioEvent.mask & (1 << bit))) {
                IoChannelEvent channelEvent = newChannelEvent.get();
                channelEvent.Channel = bit + 1;
                channelEvent.State = 0 != (ioEvent.states & (1 << bit));
                channelEvent.TransitionTime = ioEvent.timestamp;

                // The lock is taken per channel, so a listener added partway through one event
                // sees only its later channels.
                synchronized (_ioChannelLogEventListeners) {
                    for (IoChannelLogListener listener : _ioChannelLogEventListeners)
                        listener.onIoChannelEvent(channelEvent);
                }
            }
        }
    }

    /**
     * Each listener is timed on its own, unlike onIoEvent where the whole list is timed together.
     * An exception from one listener skips the rest.
     */
    private void alertListenersOfEventsProcessed() {
        try {
            synchronized (_ioLogEventListeners) {
                for (IoLogListener ioLogListener : _ioLogEventListeners) {
                    if (null != ioLogListener) {
                        long t = System.currentTimeMillis();
                        ioLogListener.onIoEventsProcessed();
                        if (100 < (t = System.currentTimeMillis() - t))
                            System.out.println(String.format("process event took %.3f", t / 1000.0));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
