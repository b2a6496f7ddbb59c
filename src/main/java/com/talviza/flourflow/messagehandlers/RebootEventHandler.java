/*
 * Reboots the device on request by running "reboot -f" through a console process.
 */
package com.talviza.flourflow.messagehandlers;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.messagepump.MessagePumpAppMessageListener;
import com.integpg.system.ConsoleProcess;

import java.util.Json;

public class RebootEventHandler implements MessagePumpAppMessageListener {

	public RebootEventHandler(){
	}

	@Override
	public void applicationMessageReceived(Json commandJson) {
		AppLog.info("Using the console to reboot");
		ConsoleProcess consoleProcess = new ConsoleProcess("reboot -f");
		// Waits for the console prompt before the handler returns.
		consoleProcess.waitPrompt();
	}
}
