/*
 * Works out which destination tank is selected from the digital inputs of several remote I/O
 * hosts. init reads each host's settings from Config, builds a channel mask, places the host's
 * inputs in one overall numbering, collects tank names and starts one JniorConnection per host
 * with this object as listener. When a connection connects or sends a monitor update,
 * determineSelectedTank merges that host's masked inputs into the shared _inputStates word and
 * picks the tank whose bit is the only one set. The result goes to the static CurrentSelectedTank,
 * and the listener hears of it only when it differs from LastSelectedTank.
 */
package com.talviza.flourflow;

import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;

public class DestinationTanks implements JniorConnectionListener
{
    private final Logger _log = BakFileLog.getLogger(Application.getAppName() + "_destinationtanks.log");

    private TankChangedListener _tankChangedListener;

    private JniorConnection[] _jniorConnections;
    private TankHostInfo[] _tankHostInfo;

    private final ArrayList<String> _tankNames = new ArrayList<String>();

    /**
     * Combined input bits of all hosts in overall numbering, bit 0 being overall input 1; each
     * host only ever rewrites its own bits.
     */
    private long _inputStates = 0x0;

    /**
     * 0 means no input is set, -1 means more than one is set, otherwise it is the 1-based overall
     * input number.
     */
    public static int CurrentSelectedTank = -1;
    public static int LastSelectedTank = -1;


    /**
     * StartingInput is the host's first input in overall numbering; TypeStartingInput and
     * TypeInputCount give the host's own input range; ChannelMask holds the bits of that range in
     * host numbering.
     */
    class TankHostInfo
    {
        public int TypeStartingInput;
        public int TypeInputCount;
        public int StartingInput;
        public int ChannelMask;
    }

    void init()
    {
        int destinationHostCount = Config.getDestinationHostCount();

        System.out.println("destinationHostCount: " + destinationHostCount);
        
        // Both arrays are indexed by host number, and getIndexForConnection uses that index to
        // find a connection's TankHostInfo and address.
        _jniorConnections = new JniorConnection[destinationHostCount];
        _tankHostInfo = new TankHostInfo[destinationHostCount];

        // overall input numbering continues across hosts
        int startingInput = 1;
        
        for (int i=0; i<destinationHostCount; i++)
        {
            String typeHostIpAddress = Config.getDestinationHostIpAddress(i);

            // A host with no address leaves null array entries, starts no connection and takes up
            // no overall input numbers.
            if(null != typeHostIpAddress)
            {
                _tankHostInfo[i] = new TankHostInfo();

                _tankHostInfo[i].StartingInput = startingInput;

                _tankHostInfo[i].TypeStartingInput = Config.getDestinationStartingInput(i);

                _tankHostInfo[i].TypeInputCount = Config.getDestinationInputCount(i);

                String names = Config.getDestinationNames(i);

                String[] namesArray = StringUtils.split(names, ",");

                // Names beyond the comma list fall back to the overall input number, so _tankNames
                // holds one entry per overall input in order.
                for(int j=0; j<_tankHostInfo[i].TypeInputCount; j++)
                {
                    if(namesArray.length > j)
                        _tankNames.add(namesArray[j]);
                    else
                        _tankNames.add(String.valueOf(startingInput + j));
                }

                int endingInput = _tankHostInfo[i].TypeInputCount + _tankHostInfo[i].TypeStartingInput - 1;

                // The 0xFFF base covers at most twelve host inputs; for example starting input 1
                // and count 4 give ending input 4, 0xFFF >> 8 = 0xF, the bits of inputs 1 to 4.
                int channelMask = 0xFFF;

                channelMask >>= 12 - endingInput;

                channelMask <<= _tankHostInfo[i].TypeStartingInput - 1;

                _tankHostInfo[i].ChannelMask = channelMask;

                _log.info(String.format("overall input %d will be assigned from %s on inputs from %d to %d.  mask is %x", _tankHostInfo[i].StartingInput, typeHostIpAddress, _tankHostInfo[i].TypeStartingInput, endingInput, _tankHostInfo[i].ChannelMask ));

                _jniorConnections[i] = new JniorConnection();
                _jniorConnections[i].setName("destinationTankMonitor_" + (i+1));
                _jniorConnections[i].setLog(BakFileLog.getLogger(Application.getAppName() + "_" + _jniorConnections[i].getName() + ".log"));

                // The listener is added before start so that the first connection attempt reaches
                // connectionAttempt.
                _jniorConnections[i].addConnectionListener(this);
                _jniorConnections[i].start();
                
                // For example, a first host with four inputs makes the next configured host start
                // at overall input 5.
                startingInput += _tankHostInfo[i].TypeInputCount;
            }
        }

        for(String tankName : _tankNames)
        {
            _log.info(String.format("destination tank name: %s", tankName));
        }
    }

    /**
     * If no listener is set when a selection changes, LastSelectedTank is still updated, so that
     * change is never reported.
     */
    void tankChangedListener(TankChangedListener listener)
    {
        _tankChangedListener = listener;
    }

    @Override
    public void connectionAttempt(EventObject evt)
    {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();
        
        int jniorConnectionIndex = getIndexForConnection(jniorConnection);
        
        System.out.println("jniorConnection: " + jniorConnection + ", index: " + jniorConnectionIndex);
        
        if(-1 != jniorConnectionIndex)
        {
            // Address and port are set again on each attempt, taken from Config by the same host
            // index used in init.
            if(_jniorConnections[jniorConnectionIndex] == jniorConnection)
            {
                _jniorConnections[jniorConnectionIndex].setIpAddress(Config.getDestinationHostIpAddress(jniorConnectionIndex));
                _jniorConnections[jniorConnectionIndex].setPort(9200);
            }
        }
    }

    /**
     * Matches by reference, so null entries for hosts without an address never match; -1 means the
     * connection is not one of ours.
     */
    private int getIndexForConnection(JniorConnection jniorConnection)
    {
        for(int i=0; i<_jniorConnections.length; i++)
        {
            System.out.println("jniorConnection[" + i + "]: " + _jniorConnections[i] + ", jniorConnection: " + jniorConnection); 
            
            if(_jniorConnections[i] == jniorConnection)
                return i;
        }
        
        return -1;
    }


    @Override
    public void connectionEstablished(EventObject evt)
    {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();
        _log.info(String.format("%s connected", jniorConnection.getName()));

        determineSelectedTank(jniorConnection);
    }

    @Override
    public void connectionLost(EventObject evt)
    {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();
        _log.warn(String.format("%s disconnected", jniorConnection.getName()));
    }


    @Override
    public void monitorReceived(EventObject evt)
    {
        JniorConnection jniorConnection = (JniorConnection)evt.getSource();

        _log.info(String.format("%s monitor received, time: %s, inputs: %d, outputs: %d",
                jniorConnection.getName(),
                new Date(jniorConnection.getTime()).toString(),
                jniorConnection.getInputStates(),
                jniorConnection.getOutputStates()
        ));

        determineSelectedTank(jniorConnection);
    }

    /**
     * Synchronized so that updates from several connections to _inputStates and the static
     * selection fields do not interleave.
     */
    private synchronized void determineSelectedTank(JniorConnection jniorConnection)
    {
        try
        {
            int jniorConnectionIndex = getIndexForConnection(jniorConnection);
            
            System.out.println("jniorConnection: " + jniorConnection + ", index: " + jniorConnectionIndex);
            
            if(-1 != jniorConnectionIndex)
            {
                TankHostInfo tankHostInfo = _tankHostInfo[jniorConnectionIndex];

                int endingInput = tankHostInfo.TypeInputCount + tankHostInfo.TypeStartingInput - 1;

                long inputStates = jniorConnection.getInputStates();

                // Drops host inputs outside this tank range before they are merged.
                inputStates &= tankHostInfo.ChannelMask;

                _log.info("Input states for " + jniorConnection.getIPAddress() + ": " + inputStates); 
                
                _log.info(String.format("overall input %d will be assigned from %s on inputs from %d to %d", tankHostInfo.StartingInput, jniorConnection.getIPAddress(), tankHostInfo.TypeStartingInput, endingInput ));

                long mask = 0x0;

                // Shifts the host's mask from host numbering into overall numbering; for example
                // StartingInput 5 with TypeStartingInput 1 shifts left by 4, so host input 1 lands
                // on bit 4, overall input 5.
                if(tankHostInfo.StartingInput >= tankHostInfo.TypeStartingInput)
                {
                    // tank host shifting left
                    mask = (long)tankHostInfo.ChannelMask << (tankHostInfo.StartingInput - tankHostInfo.TypeStartingInput);                                        
                }
                else
                {
                    // tank host shifting right
                    mask = tankHostInfo.ChannelMask >> (tankHostInfo.TypeStartingInput - tankHostInfo.StartingInput);                                        
                }

                _log.info(String.format("mask: 0x%x", mask));

                // The inverted mask keeps every other host's bits, so only this host's old bits
                // are cleared below.
                mask = 0xFFFFFFFFFFFFFFFFL ^ mask;

                _log.info(String.format("inverted mask: 0x%x", mask));

                long adjustedInputStates = 0x0;

                // The input bits take the same shift as the mask so they line up with the bits
                // just cleared.
                if(tankHostInfo.StartingInput >= tankHostInfo.TypeStartingInput)
                {
                    // tank host shifting left
                    adjustedInputStates = inputStates << (tankHostInfo.StartingInput - tankHostInfo.TypeStartingInput);
                }
                else
                {
                    // tank host shifting right
                    adjustedInputStates = inputStates >> (tankHostInfo.TypeStartingInput - tankHostInfo.StartingInput);
                }

                _log.info(String.format("adjustedInputStates: 0x%x", adjustedInputStates));

                // Clearing before OR-ing means an input this host has turned off no longer counts.
                _inputStates &= mask;

                _log.info(String.format("_inputStates: 0x%16x", _inputStates));

                _inputStates |= adjustedInputStates;

                _log.info(String.format("_inputStates: 0x%16x", _inputStates));

                int currentSelectedType = 0;

                inputStates = _inputStates;

                int inputChannel = 1;

                // Scans from overall input 1 upward: a set bit that is the last one left selects
                // that channel, a set bit with higher bits still set gives -1, and no bits at all
                // leaves 0; for example 0x4 gives 3 and 0x5 gives -1.
                while(0 != inputStates)
                {
                    if(1 == (inputStates & 0x1))
                    {
                        if (1 == inputStates)
                        {
                            currentSelectedType = inputChannel;
                        }
                        else
                        {
                            // there is more than one bit set
                            currentSelectedType = -1;
                            break;
                        }
                    }

                    inputChannel++;

                    inputStates >>= 1;
                }

                // Comparing with LastSelectedTank makes repeated updates with the same selection
                // fire no event.
                CurrentSelectedTank = currentSelectedType;

                // fire selection changed event
                if(null != _tankChangedListener && LastSelectedTank != CurrentSelectedTank)
                {
                    _log.info(String.format("Selected tank is now %d", CurrentSelectedTank));

                    String tankName = "";

                    // A selection of 0 or -1 is reported with an empty name, and an input number
                    // past the name list gets a generated name.
                    if(0 < CurrentSelectedTank)
                    {
                        if(_tankNames.size() >= CurrentSelectedTank)
                        {
                            tankName = _tankNames.get(CurrentSelectedTank-1);
                        }
                        else
                        {
                            tankName = String.format("unknown tank: %d", CurrentSelectedTank);
                        }
                    }
                    
                    _log.info(String.format("Selected tank name is now %s", tankName));

                    _tankChangedListener.onTankChanged(CurrentSelectedTank, tankName);
                }

                // Set even when no listener is present, so the next comparison is always against
                // the latest result.
                LastSelectedTank = CurrentSelectedTank;
            }
        }
        catch(Exception ex)
        {
            // On any exception the selection fields keep their earlier values and no event is
            // fired.
            _log.error("error determining destination tank", ex); 
        }
    }

}
