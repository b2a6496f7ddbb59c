/*
 * Builds an "application.info.update" message from the assembly info: name, version and build time
 * as top-level fields, plus a ReleaseNotes array with one object per release entry.
 */
package com.talviza.flourflow.messagehandlers;

import com.lanlarex.common.system.ReleaseInfo;
import com.talviza.flourflow.AssemblyInfo;

import java.util.ArrayList;
import java.util.Json;

public class ApplicationInfoMessage extends FlourFlowApplicationMsg {

	public ApplicationInfoMessage() {
		super("application.info.update");

		AssemblyInfo assemblyInfo = AssemblyInfo.getInfo();
		super.put("Name", assemblyInfo.getName());
		super.put("Version", assemblyInfo.getVersion());
		super.put("BuildTime", assemblyInfo.getBuildTime());

		ArrayList<Json> releaseInfoJsonArray = new ArrayList<>();
		// Each release becomes an object holding its Version, Date and Notes, with the notes list
		// copied into a String array; array order follows the order getReleaseNotes() yields.
		for (ReleaseInfo releaseInfo : assemblyInfo.getReleaseNotes()) {
			Json releaseInfoJson = new Json();
			releaseInfoJson.put("Version", releaseInfo.getVersion());
			releaseInfoJson.put("Date", releaseInfo.getDate());
			releaseInfoJson.put("Notes", releaseInfo.getReleaseNotes().toArray(new String[0]));
			releaseInfoJsonArray.add(releaseInfoJson);
		}

		super.put("ReleaseNotes", releaseInfoJsonArray.toArray(new Json[0]));
	}
}
