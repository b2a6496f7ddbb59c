/*
 * Combines the inputs of several monitored devices into one numbered input space and reports which
 * single active input, taken as a tank number, is selected. init builds per-host channel ranges
 * and tank names from Config and starts one connection per configured host, each on its own
 * thread. Connect and monitor callbacks from those threads feed determineSelectedTank. It merges
 * the host's masked inputs into a shared bitmask and notifies the TankChangedListener when the
 * selection changes. The selection lives in static fields, so all instances share it.
 */
package com.talviza.flourflow;

import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;

public class SourceTanks implements JniorConnectionListener
{
	private final Logger _log = BakFileLog.getLogger(Application.getAppName() + "_sourcetanks.log");
	private TankChangedListener _tankChangedListener;
	private JniorConnection [] _jniorConnections;
	private TankHostInfo [] _tankHostInfo;
	/**
	 * Names follow overall input order: entry k-1 names overall input k.
	 */
	private final ArrayList<String> _tankNames = new ArrayList<String>();

	/**
	 * Overall input k is bit k-1; it is written only while holding the lock of
	 * determineSelectedTank.
	 */
	private long _inputStates = 0;
	/**
	 * 0 means no input is active and -1 means more than one is.
	 */
	public static int CurrentSelectedTank = -1;
	public static int LastSelectedTank = -1;

	/**
	 * StartingInput is the first overall input number this host supplies. TypeStartingInput and
	 * TypeInputCount give the device input range used, and ChannelMask selects those bits from the
	 * device's input mask.
	 */
	class TankHostInfo
	{
		public int StartingInput;
		public int ChannelMask;
		public int TypeStartingInput;
		public int TypeInputCount;
	}

	void init()
	{
		int sourceHostCount = Config.getSourceHostCount();
			System.out.println("sourceHostCount: "+sourceHostCount);
		_jniorConnections = new JniorConnection[sourceHostCount];
		_tankHostInfo = new TankHostInfo[sourceHostCount];
		// Overall numbering is 1-based and advances by each configured host's input count, so
		// hosts fill consecutive ranges; hosts with no address are skipped and leave null slots in
		// both arrays.
		int startingInput = 1;

		for (int i = 0; i < sourceHostCount; i++)
		{
			String typeHostIpAddress = Config.getSourceHostIpAddress(i);
			if (null != typeHostIpAddress)
			{
				_tankHostInfo[i] = new TankHostInfo();
				_tankHostInfo[i].StartingInput = startingInput;
				_tankHostInfo[i].TypeStartingInput = Config.getSourceStartingInput(i);
				_tankHostInfo[i].TypeInputCount = Config.getSourceInputCount(i);

				String names = Config.getSourceNames(i);
				String[] namesArray = StringUtils.split(names, ",");

				// Missing names fall back to the overall input number; with names "A,B" and three
				// inputs starting at overall 1, the list gets A, B, 3.
				for (int j = 0; j < _tankHostInfo[i].TypeInputCount; j++)
				{
					if (namesArray.length > j)
					{
						_tankNames.add(namesArray[j]);
					}
					else
					{
						_tankNames.add(String.valueOf(startingInput + j));
					}
				}

				// mask covering the device inputs from TypeStartingInput to endingInput
				int endingInput = _tankHostInfo[i].TypeInputCount + _tankHostInfo[i].TypeStartingInput - 1;
				// Example: TypeStartingInput 1 and TypeInputCount 4 give endingInput 4, then
				// 0x0FFF >> 8 = 0xF, shifted left by 0, selecting device inputs 1 to 4.
				int channelMask = 0x0FFF;
				channelMask >>= (12 - endingInput);
				channelMask <<= (_tankHostInfo[i].TypeStartingInput - 1);
				_tankHostInfo[i].ChannelMask = channelMask;

				_log.info(String.format("overall input %d will be assigned from %s on "
					+ "inputs from %d to %d.  mask is %x", _tankHostInfo[i].StartingInput,
					typeHostIpAddress, _tankHostInfo[i].TypeStartingInput, endingInput,
					_tankHostInfo[i].ChannelMask));

				_jniorConnections[i] = new JniorConnection();
				_jniorConnections[i].setName("sourceTankMonitor_" + (i + 1));
				_jniorConnections[i].setLog(BakFileLog.getLogger(Application.getAppName()
					+ "_" + _jniorConnections[i].getName() +".log"));
				// The listener is registered before start, so the first attempt already reaches
				// connectionAttempt; no address is set here, and that callback supplies it.
				_jniorConnections[i].addConnectionListener(this);
				_jniorConnections[i].start();

				startingInput += _tankHostInfo[i].TypeInputCount;
			}
		}

		for (String tankName : _tankNames)
		{
			_log.info(String.format("source tank name: %s", tankName));
		}
	}

	void tankChangedListener(TankChangedListener listener)
	{
		_tankChangedListener = listener;
	}

	public void connectionAttempt(EventObject evt)
	{
		JniorConnection jniorConnection = (JniorConnection)evt.getSource();
		int jniorConnectionIndex = getIndexForConnection(jniorConnection);
		System.out.println("jniorConnection: " + jniorConnection + ", index: " + jniorConnectionIndex);

		if (-1 != jniorConnectionIndex)
		{
			// This runs before every connect, so the address is re-read from Config on each
			// attempt and the port is set to 9200.
			if (_jniorConnections[jniorConnectionIndex] == jniorConnection)
			{
				_jniorConnections[jniorConnectionIndex].setIpAddress(Config.getSourceHostIpAddress(jniorConnectionIndex));
				_jniorConnections[jniorConnectionIndex].setPort(9200);
			}
		}
	}

	/**
	 * Matches by identity and returns -1 for a connection not held in the array.
	 */
	private int getIndexForConnection(JniorConnection jniorConnection)
	{
		for (int i = 0; i < _jniorConnections.length; i++)
		{
			System.out.println("jniorConnection[" + i + "]: " + _jniorConnections[i] + ", jniorConnection: " + jniorConnection);
			if (_jniorConnections[i] == jniorConnection)
			{
				return i;
			}
		}
		return -1;
	}

	public void connectionEstablished(EventObject evt)
	{
		JniorConnection jniorConnection = (JniorConnection)evt.getSource();
		_log.info(String.format("%s connected", jniorConnection.getName()));

		// Recomputes from the connection's last stored input states, which are kept across
		// reconnects.
		determineSelectedTank(jniorConnection);
	}

	public void connectionLost(EventObject evt)
	{
		JniorConnection jniorConnection = (JniorConnection)evt.getSource();
		_log.warn(String.format("%s disconnected", jniorConnection.getName()));
	}

	public void monitorReceived(EventObject evt)
	{
		JniorConnection jniorConnection = (JniorConnection)evt.getSource();
		_log.info(String.format("%s monitor received, time: %s, inputs: %d, outputs: %d",
			jniorConnection.getName(), new Date(jniorConnection.getTime()).toString(),
			jniorConnection.getInputStates(), jniorConnection.getOutputStates()));

		determineSelectedTank(jniorConnection);
	}

	/**
	 * Synchronized because every connection thread can call it, and it read-modify-writes
	 * _inputStates and the selection fields. Exceptions are logged here and do not reach the
	 * connection thread.
	 */
	private synchronized void determineSelectedTank(JniorConnection jniorConnection)
	{
		try {
		int jniorConnectionIndex = getIndexForConnection(jniorConnection);
		System.out.println("jniorConnection: " + jniorConnection + ", index: " + jniorConnectionIndex);

		if (-1 != jniorConnectionIndex)
		{
			TankHostInfo tankHostInfo = _tankHostInfo[jniorConnectionIndex];
			int endingInput = tankHostInfo.TypeInputCount + tankHostInfo.TypeStartingInput - 1;

			long inputStates = jniorConnection.getInputStates();
			inputStates &= tankHostInfo.ChannelMask;

			_log.info("Input states for " + jniorConnection.getIPAddress() + ": " + inputStates);
			_log.info(String.format("overall input %d will be assigned from %s on inputs from %d to %d",
				tankHostInfo.StartingInput,
				jniorConnection.getIPAddress(),
				tankHostInfo.TypeStartingInput,
				endingInput));

			long mask = 0;
			// Shifts the device mask and states so that device input TypeStartingInput lands on
			// overall input StartingInput. Example: StartingInput 5, TypeStartingInput 1 and mask
			// 0xF give 0xF0; the inverted mask clears bits 4 to 7, and the shifted states refill
			// them.
			if (tankHostInfo.StartingInput >= tankHostInfo.TypeStartingInput)
			{
				mask = (long)tankHostInfo.ChannelMask << (tankHostInfo.StartingInput - tankHostInfo.TypeStartingInput);
			}
			else
			{
				mask = tankHostInfo.ChannelMask  >> (tankHostInfo.TypeStartingInput - tankHostInfo.StartingInput);
			}
			_log.info(String.format("mask: 0x%x", mask));

			mask ^= 0xFFFFFFFFFFFFFFFFL;
			_log.info(String.format("inverted mask: 0x%x", mask));

			long adjustedInputStates = 0;
			if (tankHostInfo.StartingInput >= tankHostInfo.TypeStartingInput)
			{
				adjustedInputStates = inputStates << (tankHostInfo.StartingInput - tankHostInfo.TypeStartingInput);
			}
			else
			{
				adjustedInputStates = inputStates >> (tankHostInfo.TypeStartingInput - tankHostInfo.StartingInput);
			}
			_log.info(String.format("adjustedInputStates: 0x%x", adjustedInputStates));

			// Clearing first drops this host's stale bits while keeping other hosts' bits.
			_inputStates &= mask;
			_log.info(String.format("_inputStates: 0x%16x", _inputStates));

			_inputStates |= adjustedInputStates;
			_log.info(String.format("_inputStates: 0x%16x", _inputStates));

			int currentSelectedType = 0;

			inputStates = _inputStates;

			// Scans from bit 0: 0x20 yields 6; 0x24 hits bit 2 while higher bits remain, giving
			// -1; 0 leaves 0.
			int inputChannel = 1;

			// exactly one active input selects a tank, more than one yields -1
			while (0 != inputStates)
			{
				if (0x01 == (inputStates & 0x01))
				{
					if (0x01 != inputStates)
					{
						currentSelectedType = -1;
						break;
					}
					currentSelectedType = inputChannel;
				}
				inputStates >>= 1;
				inputChannel++;
			}

			CurrentSelectedTank = currentSelectedType;

			// The listener fires only on a change, but LastSelectedTank is updated either way, so
			// changes made before a listener is set are not replayed.
			if (null != _tankChangedListener && LastSelectedTank != CurrentSelectedTank)
			{
				_log.info(String.format("Selected tank is now %d", CurrentSelectedTank));
				String tankName = "";
				// A selection of 0 or -1 reports an empty name, and a tank beyond the name list
				// gets a placeholder.
				if (0 < CurrentSelectedTank)
				{
					if (_tankNames.size() >= CurrentSelectedTank)
					{
						tankName = _tankNames.get(CurrentSelectedTank - 1);
					}
					else
					{
						tankName = String.format("unknown tank: %d", CurrentSelectedTank);
					}
				}
				_log.info(String.format("Selected tank name is now %s", tankName));
				_tankChangedListener.onTankChanged(CurrentSelectedTank, tankName);
			}
			LastSelectedTank = CurrentSelectedTank;
		}
		} catch (Exception ex)
		{
			_log.error("error determining destination tank", ex);
		}
	}
}
