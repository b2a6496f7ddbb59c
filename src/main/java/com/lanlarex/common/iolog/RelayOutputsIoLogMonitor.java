package com.lanlarex.common.iolog;

import com.integpg.system.IoEvent;

/**
 * Hands the relay output events of the I/O log on, one RelayOutputChannelEvent per changed relay.
 */
public class RelayOutputsIoLogMonitor extends IoLogMonitor {

    @Override
    protected IoEvent[] getIoEvents() {
        // Only the output events of the log; digital inputs go through DigitalInputsIoLogMonitor.
        return _iolog.getOutputEvents();
    }

    @Override
    public void alertIoChannelListeners(IoEvent ioEvent) {
        alertIoChannelListeners(ioEvent, RelayOutputChannelEvent::new);
    }
}
