/*
 * Listens for config-update messages and takes no action when one arrives.
 */
package com.talviza.flourflow.messagehandlers;

import com.lanlarex.common.messagepump.MessagePumpAppMessageListener;

import java.util.Json;

public class ConfigUpdatedEventHandler implements MessagePumpAppMessageListener {

	public ConfigUpdatedEventHandler() {
	}

	/**
	 * The command is ignored; receiving it changes nothing.
	 */
	@Override
	public void applicationMessageReceived(Json commandJson) {
	}
}
