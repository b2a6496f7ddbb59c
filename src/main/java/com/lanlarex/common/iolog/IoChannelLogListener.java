/*
 * Callback that receives one IoChannelEvent per changed channel from IoLogMonitor.
 */
package com.lanlarex.common.iolog;

public interface IoChannelLogListener {
    void onIoChannelEvent(IoChannelEvent evt);
}
