/*
 * Holds one transfer's times, tanks and two quantity figures, and writes its log entries when it
 * ends. The monitor adds one configured quantity per input pulse through updateTotalizedFlow and
 * stores the Modbus reading through its setter. endSession snapshots the hardware input counter
 * for a logged comparison, sets the end time, then calls TransmissionLog.makeEntries, which reads
 * the getters. So the Modbus value must be set before endSession for it to appear in the CSV rows.
 */
package com.talviza.flourflow;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.messagepump.MessagePumpEngine;
import com.lanlarex.common.system.Application;
import com.integpg.system.JANOS;
import com.talviza.flourflow.messagehandlers.CurrentStateMessage;

// record info about a single transmission session
public class TransmissionSession
{
    /**
     * The session log is kept under /temp.
     */
    private final Logger _log = BakFileLog.getLogger("/temp/" +  Application.getAppName() + "_transmissionsession.log");

    private final long _startTime;
    private long _endTime;
    private final int _sourceTank;
    private final int _destinationTank;
    private final String _sourceTankName;
    private final String _destinationTankName;
    /**
     * Sum of per-pulse quantities, starting at zero; this value fills the Quantity column of both
     * CSV logs.
     */
    public double _totalizedQuantity = 0.0;
    /**
     * Stays 0.0 until a reading is stored; -1.0 marks a read that returned no bytes.
     */
    private double _totalizedQuantityFromModbus = 0.0;
    /**
     * Hardware counter snapshots whose difference is only written to the session log.
     */
    private final int _startCount;
    private int _endCount;

    
    public TransmissionSession(long startTime, int sourceTank, String sourceTankName, int destinationTank, String destinationTankName)
    {
        this._startTime = startTime;
        this._sourceTank = sourceTank;
        this._sourceTankName = sourceTankName;
        this._destinationTank = destinationTank;
        this._destinationTankName = destinationTankName;
        int ioChannel = Config.getTotalizerPulseInput();
        // The counter is indexed by the configured input minus one, so configured input 1 reads
        // counter 0.
        _startCount = JANOS.getInputCounter(ioChannel - 1);
        _log.info(String.format("transmission start count for input %d is %d", ioChannel, _startCount));
    }
    
    public long getStartTime()
    {
        return this._startTime;
    }
    
    public void endSession(long endTime)
    {
        // get the number of pulses since the session start
        int ioChannel = Config.getTotalizerPulseInput();
        _endCount = JANOS.getInputCounter(ioChannel - 1);
        _log.info(String.format("transmission end count for input %d is %d", ioChannel, _endCount));
        
        // Example: start count 100, end count 130, 2.5 per pulse and multiplier 1.0 give 30 pulses
        // logged as 75. This figure is only logged; the stored quantity comes from
        // updateTotalizedFlow.
        int totalizedPulses = _endCount - _startCount;        
        _log.info(String.format("transmission totalized pulses was %d for a totalized value of %.0f"
                ,totalizedPulses
                ,(totalizedPulses * Config.getTotalizerQtyPerPulse() * Config.getTotalizerMultiplier()))
                );
        
        // The end time must be set before makeEntries, because each row formats getEndTime.
        this._endTime = endTime;
        TransmissionLog.makeEntries(this);
    }

    public long getEndTime()
    {
        return this._endTime;
    }
    
    public double getTotalizedQuantity()
    {
        return this._totalizedQuantity;
    }
    
    public int getSourceTank()
    {
        return this._sourceTank;
    }
    
    public int getDestinationTank()
    {
        return this._destinationTank;
    }
    
    public String getSourceTankName()
    {
        return this._sourceTankName;
    }
    
    public String getDestinationTankName()
    {
        return this._destinationTankName;
    }
    
    public void setTotalizedQuantityFromModbus(double totalizedQty)
    {
        // set totalized qty from modbus read
        _totalizedQuantityFromModbus = totalizedQty;
    }
    
    public double getTotalizedQuantityFromModbus()
    {
        return _totalizedQuantityFromModbus;
    }
    
    void updateTotalizedFlow()
    {
        // add the total qty per pulse to the current totalized flow 
        double oldValue = _totalizedQuantity;
        // The per-pulse quantity is read from Config on every pulse. Example: 0.0 becomes 2.5
        // after the first pulse and 5.0 after the second.
        double quantityPerPulse = Config.getTotalizerQtyPerPulse();
        _totalizedQuantity += quantityPerPulse;
        _log.info(String.format("update totalized from from %.2f by %.2f to %.2f", oldValue, quantityPerPulse, _totalizedQuantity));

        // post message that the totalized flow value has been updated
        try
        {
            CurrentStateMessage currentStateMessage = new CurrentStateMessage();
            // The message is posted after the total changes; a failure to post is only logged, and
            // the new total is kept.
            MessagePumpEngine.postMessage(currentStateMessage.build());
        }
        catch (Throwable ex)
        {
            AppLog.error("error updating current selected type", ex);
        }
    }

}
