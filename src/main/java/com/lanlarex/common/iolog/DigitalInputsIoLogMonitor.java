package com.lanlarex.common.iolog;

import com.integpg.system.IoEvent;

/**
 * Hands the digital input events of the I/O log on, one DigitalInputChannelEvent per changed
 * input.
 */
public class DigitalInputsIoLogMonitor extends IoLogMonitor {

    @Override
    protected IoEvent[] getIoEvents() {
        return _iolog.getInputEvents();
    }

    @Override
    public void alertIoChannelListeners(IoEvent ioEvent) {
        // The constructor reference makes each event a DigitalInputChannelEvent before the base
        // class alerts with it.
        alertIoChannelListeners(ioEvent, DigitalInputChannelEvent::new);
    }
}
