/*
 * Base for this application's messages: it fixes the application ID to AssemblyInfo.APP_ID, so
 * subclasses pass only the message type string.
 */
package com.talviza.flourflow.messagehandlers;

import com.lanlarex.common.messagepump.ApplicationSystemMsg;
import com.talviza.flourflow.AssemblyInfo;

public class FlourFlowApplicationMsg extends ApplicationSystemMsg {

	protected FlourFlowApplicationMsg(String messageString) {
		super(AssemblyInfo.APP_ID, messageString);
	}
}
