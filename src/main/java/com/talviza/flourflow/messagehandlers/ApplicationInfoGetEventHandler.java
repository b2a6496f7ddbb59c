/*
 * Answers an application-info request by building an ApplicationInfoMessage and posting it through
 * the message pump; the request's own content is never read.
 */
package com.talviza.flourflow.messagehandlers;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.messagepump.MessagePumpAppMessageListener;
import com.lanlarex.common.messagepump.MessagePumpEngine;

import java.io.IOException;
import java.util.Json;

public class ApplicationInfoGetEventHandler implements MessagePumpAppMessageListener {

	public ApplicationInfoGetEventHandler() {
	}

	@Override
	public void applicationMessageReceived(Json commandJson) {
		try {
			ApplicationInfoMessage applicationInfoMessage = new ApplicationInfoMessage();
			MessagePumpEngine.postMessage(applicationInfoMessage.build());
		}
		catch (IOException ex) {
			// The failure is only logged, so the reply is dropped and the listener still returns
			// normally.
			AppLog.error("Error sending application info message", ex);
		}
	}
}
