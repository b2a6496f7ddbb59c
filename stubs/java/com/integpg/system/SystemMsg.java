/*
 * Stand-in for the controller runtime's com.integpg.system.SystemMsg: a message pump message,
 * its type and its bytes.
 */
package com.integpg.system;

public class SystemMsg {
    public final int type;
    public final byte[] msg;

    public SystemMsg(int type, byte[] msg) {
        this.type = type;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "msg " + type + " " + new String(msg);
    }
}
