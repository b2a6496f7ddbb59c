package com.lanlarex.common.messagepump;

import com.integpg.system.SystemMsg;

import java.io.IOException;
import java.util.Json;

/**
 * An application message: its text is the JSON {"Message": name, ...what was put}.
 */
public class ApplicationSystemMsg {
    private final int _type;
    private final Json _json = new Json();

    public ApplicationSystemMsg(int type, String messageName) {
        _type = type;
        // The name goes in first; every message starts with it as its "Message" key.
        _json.put("Message", messageName);
    }

    public void put(String key, Object value) {
        _json.put(key, value);
    }

    public SystemMsg build() throws IOException {
        // UTF-8 matches the decoding in MessagePumpEngine.run; only an engine started with this
        // type takes the message.
        return new SystemMsg(_type, _json.toString().getBytes("UTF-8"));
    }
}
