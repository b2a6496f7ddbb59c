/*
 * Subclasses IoChannelEvent without adding members, giving these events their own type.
 */
package com.lanlarex.common.iolog;

public class DigitalOutputChannelEvent extends IoChannelEvent {
  
}
