/*
 * Tracks tank selections and a pulse input to open and close transmission sessions, kept in the
 * shared static TranmissionSession. init must run first: it registers listeners on the source and
 * destination tank selectors, subscribes to digital input events, and sets up a Modbus RTU link on
 * the aux serial port with one read at startup. A positive destination tank while no session
 * exists starts a session with the current source tank. A destination of zero or below while a
 * session is open ends it: the monitor takes a final Modbus reading, ends the session (which
 * writes the logs) and clears the field. Each pulse on the configured input adds to the open
 * session's total, and every tank change posts a current-state message.
 */
package com.talviza.flourflow;

import com.lanlarex.common.iolog.DigitalInputsIoLogMonitor;
import com.lanlarex.common.iolog.IoChannelEvent;
import com.lanlarex.common.iolog.IoChannelLogListener;
import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.messagepump.MessagePumpEngine;
import com.lanlarex.common.net.protocols.modbus.connections.SerialModbusConnection;
import com.lanlarex.common.net.protocols.modbus.functions.ReadHoldingRegisters;
import com.lanlarex.common.net.protocols.modbus.protocols.ModbusRTUProtocol;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.HexUtils;
import com.lanlarex.common.utils.RegistryUtils;
import com.integpg.system.ArrayUtils;
import com.talviza.flourflow.messagehandlers.CurrentStateMessage;

// monitor io and logs, maintain a "current" transmission, and write them out to log file(s)
public class TransmissionMonitor implements IoChannelLogListener
{
    /**
     * Log file named from the application name plus "_transmissionlog.log".
     */
    private final Logger _log = BakFileLog.getLogger(Application.getAppName() + "_transmissionlog.log");
    
    /**
     * Static slot for the open session, where null means no session. sessionStart sets it and
     * sessionEnd clears it; the listeners and the pulse handler check it before acting.
     */
    public static TransmissionSession TranmissionSession = null;

    /**
     * These hold the latest selections reported by the tank listeners. sessionStart copies
     * whatever values are current when the destination becomes positive.
     */
    private int _sourceTank;
    private int _destinationTank;
    private String _sourceTankName;
    private String _destinationTankName;
    
    /**
     * Both are created in init and stay null if the serial or Modbus setup throws.
     */
    private SerialModbusConnection _modbusConnection;
    private ModbusRTUProtocol _modbusProtocol;
  
    
    public void init()
    {
        SourceTanks sourceTanks = new SourceTanks();        
        sourceTanks.tankChangedListener(new TankChangedListener()
        {
            public void onTankChanged(int selectedTank, String tankName)
            {
                // A source change only updates the stored selection. An open session keeps the
                // source tank it started with, and the change is only logged when the new tank is
                // positive.
                _sourceTank = selectedTank;
                _sourceTankName = tankName;
                
                if (null != TranmissionSession && 0 < _sourceTank)
                {
                    _log.info(String.format("source tank changed but transmission in progress.  source tank is now: %d %s", _sourceTank, _sourceTankName));
                }
                
                try
                {
                    CurrentStateMessage currentStateMessage = new CurrentStateMessage();
                    MessagePumpEngine.postMessage(currentStateMessage.build());
                }
                catch (Throwable ex)
                {
                    AppLog.error("error updating current selected type", ex);
                }
                
            }
        });
        
        // The listener is attached before init, so it is in place when the selector starts.
        sourceTanks.init();

        DestinationTanks destinationTanks = new DestinationTanks();      
        destinationTanks.tankChangedListener(new TankChangedListener()
        {
            public void onTankChanged(int selectedTank, String tankName)
            {
                _destinationTank = selectedTank;
                _destinationTankName = tankName;
                _log.info(String.format("destination tank is now: %d %s", _destinationTank, _destinationTankName));
                
                // Three cases. A positive tank with no session starts one. Zero or below with a
                // session ends it. Anything else is only logged: a switch from one positive tank
                // to another mid-session, or zero with no session. So a direct switch keeps the
                // session and its original destination.
                if (0 < selectedTank && null == TranmissionSession)
                {
                    sessionStart();
                }
                else if (0 >= selectedTank && null != TranmissionSession)
                {
                    sessionEnd();                
                }
                else
                {
                    _log.info("destination tank change logic error, TranmissionSession: " + TranmissionSession);
                }
                
                try
                {
                    CurrentStateMessage currentStateMessage = new CurrentStateMessage();
                    MessagePumpEngine.postMessage(currentStateMessage.build());
                }
                catch (Throwable ex)
                {
                    AppLog.error("error updating current selected type", ex);
                }                
            }
        });
        
        destinationTanks.init();

        DigitalInputsIoLogMonitor digitalInputsIoLogMonitor = new DigitalInputsIoLogMonitor();          
        // Attached before start, so every input event reaches onIoChannelEvent.
        digitalInputsIoLogMonitor.addIoChannelLogEventListener(this);
        digitalInputsIoLogMonitor.start();
        
        try
        {                                   
            // Serial settings come from the registry, defaulting to 9600 baud, 8 data bits, 1 stop
            // bit, parity code 2 and RS-485 enabled.
            int baudrate = RegistryUtils.getRegistryKey("auxserial/baudrate", 9600);
            int databits = RegistryUtils.getRegistryKey("auxserial/databits", 8);
            int stopbits = RegistryUtils.getRegistryKey("auxserial/stopbits", 1);
            int parity = RegistryUtils.getRegistryKey("auxserial/parity", 2);
            boolean rs485 = RegistryUtils.getRegistryKey("auxserial/rs485", true); // default rs485 to true            

            this._modbusConnection = new SerialModbusConnection("aux", baudrate, databits, stopbits, parity);
            _modbusConnection.setRS485(rs485);
            // Receive timeout of 10000 ms.
            _modbusConnection.enableReceiveTimeout(10000); // ok to do this since we'll only be running in RTU mode
            this._modbusProtocol = new ModbusRTUProtocol(_modbusConnection, Config.getModbusSlaveId());
            
            // The startup reading is logged, and stored only if a session is already open.
            readTotalizedFlowFromSensor();
        }
        catch (Throwable ex)
        {
            AppLog.error("Error loading modbus configuration", ex);
        }
    }
    
    private void sessionStart()
    {
        try
        {
            _log.info(String.format("start session from source tank %d to destination tank %d" , _sourceTank, _destinationTank));
            // If the constructor throws, the field stays null, and the next positive destination
            // change can try again.
            TranmissionSession = new TransmissionSession(System.currentTimeMillis(), _sourceTank, _sourceTankName, _destinationTank, _destinationTankName);
        }
        catch(Exception ex)
        {
            AppLog.error("error starting session", ex);
        }
    }
    
    private void sessionEnd()
    {
        try
        {
            _log.info(String.format("ending session from source tank %d to destination tank %d" , _sourceTank, _destinationTank));     
            // The reading must come before endSession, because endSession writes the log rows that
            // include the Modbus value.
            readTotalizedFlowFromSensor();
            TranmissionSession.endSession(System.currentTimeMillis());
            // The field is cleared only after endSession returns. If endSession throws, the
            // session stays open, so a later change to zero or below tries to end it again.
            TranmissionSession = null;
        }
        catch (Exception ex)
        {
            AppLog.error("error ending session", ex);
        }
    }
    
    private void readTotalizedFlowFromSensor()
    { 
        // Locks on the monitor so that two reads cannot interleave on the serial link.
        synchronized(this)
        {
            // Requests two holding registers starting at address 0x0418.
            ReadHoldingRegisters pdu = new ReadHoldingRegisters(0x0418, 2);
            try
            {
                this._modbusProtocol.write(pdu);
                this._modbusProtocol.read(pdu);
            }
            catch (Exception ex)
            {
                _log.error("error reading totalized flow from sensor", ex);
            }
            byte[] responseBytes = pdu.getResponse();

            // The length test decides between storing a scaled reading and the -1.0 marker.
            if (0 < responseBytes.length)
            {                
                String hexBytes = HexUtils.bytesToHex(responseBytes);            
                _log.info(String.format("modbus resonse bytes: %s", hexBytes));
                // The int read from offset 1 of the response is divided by ten and then multiplied
                // by the configured multiplier. Example: raw 12345 with multiplier 2.0 gives
                // 1234.5 × 2 = 2469.0.
                int totalizedRaw = ArrayUtils.getInt(responseBytes, 1);
                              
                double totalizedFlow = (double)totalizedRaw / 10;        
                totalizedFlow *= Config.getTotalizerMultiplier();
                
                _log.info(String.format("totalized flow from sensor is %.1f", totalizedFlow));
                
                if (null != TranmissionSession)
                {
                    TranmissionSession.setTotalizedQuantityFromModbus(totalizedFlow);
                }
            }
            else
            {
                if (null != TranmissionSession)
                {
                    // -1.0 marks a read that failed or returned no bytes, as opposed to a real zero
                    // total.
                    TranmissionSession.setTotalizedQuantityFromModbus(-1.0);
                }
            }
        }
    }
    
    public void onIoChannelEvent(IoChannelEvent ioEvent)
    {
        // Only events on the configured channel with a true state count. Each adds one pulse to
        // the open session, and pulses while no session is open are logged but dropped.
        if (Config.getTotalizerPulseInput() == ioEvent.Channel && ioEvent.State)
        {                        
            _log.info("totalizer input pulsed");   
            
            if (null != TranmissionSession)
            {     
                TranmissionSession.updateTotalizedFlow();
            }
        }
    }
}
