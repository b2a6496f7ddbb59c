/*
 * Callbacks that a JniorConnection invokes on its own thread for connection and monitor events.
 */
package com.talviza.flourflow;

import java.util.EventObject;

public interface JniorConnectionListener
{
	void connectionAttempt(EventObject evt);
	void connectionEstablished(EventObject evt);
	void connectionLost(EventObject evt);
	void monitorReceived(EventObject evt);
}
