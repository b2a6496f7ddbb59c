/*
 * Stand-in for the controller runtime's com.integpg.system.IoEvent: one logged change of the
 * local I/O, with the channel states after it and the mask of the channels that changed.
 */
package com.integpg.system;

public class IoEvent {
    public long timestamp;
    public int states;
    public int mask;

    IoEvent(long timestamp, int states, int mask) {
        this.timestamp = timestamp;
        this.states = states;
        this.mask = mask;
    }
}
