package com.lanlarex.common.iolog;

public class RelayOutputChannelEvent extends IoChannelEvent {
    public RelayOutputChannelEvent() {
        TypeString="Relay Output";
        AbbrTypeString="rout";
    }
}
