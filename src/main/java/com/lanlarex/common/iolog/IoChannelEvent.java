package com.lanlarex.common.iolog;

/**
 * Subclasses fill in the two type strings in their constructors; every other field is left for the
 * caller to set.
 */
public class IoChannelEvent {
    public String TypeString;         // Digital Input, Relay Output
    public String AbbrTypeString;     // din, rout
    public int Channel;               // which input or relay
    public long TransitionTime;
    public boolean State;
    public long UsageMeter;
}
