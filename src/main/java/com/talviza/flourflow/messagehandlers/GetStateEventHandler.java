/*
 * Replies to a get-state request by building a CurrentStateMessage and posting it through the
 * message pump.
 */
package com.talviza.flourflow.messagehandlers;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.messagepump.MessagePumpAppMessageListener;
import com.lanlarex.common.messagepump.MessagePumpEngine;

import java.util.Json;

public class GetStateEventHandler implements MessagePumpAppMessageListener {

	@Override
	public void applicationMessageReceived(Json commandJson) {
		try {
			CurrentStateMessage currentStateMessage = new CurrentStateMessage();
			MessagePumpEngine.postMessage(currentStateMessage.build());
		}
		catch (Throwable ex) {
			AppLog.error("error processing " + this.getClass().getName() + ": " + commandJson.toString(), ex);
		}
	}
}
