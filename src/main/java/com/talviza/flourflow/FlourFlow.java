package com.talviza.flourflow;

import com.lanlarex.common.messagepump.MessagePumpEngine;
import com.lanlarex.common.system.Application;
import com.talviza.flourflow.messagehandlers.ApplicationInfoGetEventHandler;
import com.talviza.flourflow.messagehandlers.ConfigUpdatedEventHandler;
import com.talviza.flourflow.messagehandlers.GetStateEventHandler;
import com.talviza.flourflow.messagehandlers.RebootEventHandler;

/**
 * The start: names the application, loads the configuration, answers web clients through the
 * message pump and monitors the transmissions.
 */
public class FlourFlow
{
    public static void main(String[] args)
    {
        // before Config or any logger, whose static fields read the name
        Application.setAppName("FlourFlow");
        // The configuration is loaded before any handler is registered or the pump starts.
        Config.init();

        MessagePumpEngine.addListener("application.info.get", new ApplicationInfoGetEventHandler());
        MessagePumpEngine.addListener("state.get", new GetStateEventHandler());
        MessagePumpEngine.addListener("config.updated", new ConfigUpdatedEventHandler());
        MessagePumpEngine.addListener("reboot", new RebootEventHandler());
        // Listeners are added before start, so no early message finds its name unregistered.
        MessagePumpEngine.start(AssemblyInfo.APP_ID);

        new TransmissionMonitor().init();
    }
}
