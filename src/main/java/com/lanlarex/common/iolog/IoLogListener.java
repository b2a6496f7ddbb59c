package com.lanlarex.common.iolog;

import com.integpg.system.IoEvent;

// receives each new I/O log event, then a notice once a batch of events has been processed
public interface IoLogListener {
    void onIoEvent(IoEvent io_event);
    void onIoEventsProcessed();
}
