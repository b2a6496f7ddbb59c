/*
 * Builds a "state.update" message from TransmissionMonitor's current session, giving its start
 * time, source and destination tanks and totalized flow. With no session, TransmissionSession is
 * still added but holds null.
 */
package com.talviza.flourflow.messagehandlers;

import com.talviza.flourflow.DestinationTanks;
import com.talviza.flourflow.SourceTanks;
import com.talviza.flourflow.TransmissionMonitor;
import com.talviza.flourflow.TransmissionSession;

import java.text.QuickDateFormat;
import java.util.Json;

public class CurrentStateMessage extends FlourFlowApplicationMsg{

	/**
	 * Shared by every instance; turns the session start time into StartTimeString.
	 */
	private final static QuickDateFormat QUICK_DATE_FORMAT = new QuickDateFormat();

	public CurrentStateMessage(){
		super("state.update");

		Json transmissionSessionJson = null;
		TransmissionSession transmissionSession = TransmissionMonitor.TranmissionSession;
		if (null != transmissionSession) {
			transmissionSessionJson = new Json();
			long startTime = transmissionSession.getStartTime();
			transmissionSessionJson.put("StartTime", startTime);
			transmissionSessionJson.put("StartTimeString", QUICK_DATE_FORMAT.format(startTime));

			// A selected tank index of -1 puts the text "Multiple Inputs Detected" in place of the
			// session's tank; e.g. source -1 with destination 3 gives that text for SourceTank and
			// getDestinationTank() for DestinationTank.
			if (SourceTanks.CurrentSelectedTank == -1) {
				transmissionSessionJson.put("SourceTank", "Multiple Inputs Detected");
			}
			else {
				transmissionSessionJson.put("SourceTank", transmissionSession.getSourceTank());
			}

			if (DestinationTanks.CurrentSelectedTank == -1) {
				transmissionSessionJson.put("DestinationTank", "Multiple Inputs Detected");
			}
			else {
				transmissionSessionJson.put("DestinationTank", transmissionSession.getDestinationTank());
			}

			transmissionSessionJson.put("TotalizedFlow", transmissionSession.getTotalizedQuantity());
		}

		super.put("TransmissionSession", transmissionSessionJson);
	}
}
