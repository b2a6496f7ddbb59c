/*
 * Digital input channel event, labelled "Digital Input"/"din", adding a Counter field.
 */
package com.lanlarex.common.iolog;

public class DigitalInputChannelEvent extends IoChannelEvent {
    public int Counter;

    public DigitalInputChannelEvent() {
        TypeString="Digital Input";
        AbbrTypeString="din";
    }
}
