/*
 * Keeps a TCP session open to a monitored I/O device on a background daemon thread, logs in, and
 * decodes framed monitor packets into input and output bitmasks and a timestamp. run repeats until
 * shutdown: it alerts listeners of an attempt, connects, and sends a login frame. It then reads
 * frames that start with byte 1 and carry a length, a CRC16 and a payload. Monitor payloads update
 * the state fields before monitorReceived fires, so listeners read the new values through the
 * getters on this same thread. Read timeouts drive keep-alives, and a dropped stream closes the
 * socket and reconnects after a pause.
 */
package com.talviza.flourflow;

import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.logging.SystemOutLog;
import com.lanlarex.common.utils.HexUtils;
import com.integpg.system.JANOS;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.EventObject;
import java.util.Vector;

public class JniorConnection implements Runnable
{
	/**
	 * Listeners are called in registration order on the connection thread, so a slow listener
	 * delays reading the socket.
	 */
	public Vector _listeners = new Vector();

	private String _ipAddress;
	private int _port = 9200;
	private String _username = "jnior";
	private String _password = "jnior";
	/**
	 * Volatile because close() is called from another thread while run polls it; run clears it on
	 * entry.
	 */
	private volatile boolean shutdown = false;
	/**
	 * Becomes true only after the first frame that passes the length and CRC checks, and decides
	 * whether connectionLost is fired.
	 */
	private boolean _goodConnection = false;
	/**
	 * Set once from the model string; when true, monitorReceived waits for the extended packet
	 * instead of firing on the basic one.
	 */
	private boolean _hasExtendedMonitorPacket = false;
	private String _model;
	private String _version;
	private int _inputCount;
	private int _outputCount;
	/**
	 * Bit n holds the state of channel n+1; bits 0 to 7 come from the basic packet and higher bits
	 * from the extended one.
	 */
	private int _inputs;
	private int _outputs;
	private long _time;
	private String _name = "<unknown>";

	private Logger _log = SystemOutLog.getLogger();


	public void setIpAddress(String ipAddress)
	{
		_ipAddress = ipAddress;
	}

	public void setLog (Logger log)
	{
		_log = log;
	}

	public void setPort(int port)
	{
		_port = port;
	}

	public void setUserName(String username)
	{
		_username = username;
	}

	public void setPassword(String password)
	{
		_password = password;
	}

	public String getIPAddress()
	{
		return _ipAddress;
	}

	public boolean getConnectionState()
	{
		return _goodConnection;
	}

	public void addConnectionListener(JniorConnectionListener listener)
	{
		_listeners.addElement(listener);
	}

	public String getModel()
	{
		return _model;
	}

	public String getVersion()
	{
		return _version;
	}

	public int getInputCount()
	{
		return _inputCount;
	}

	public int getOutputCount()
	{
		return _outputCount;
	}

	private void alertConnectionAttempt()
	{
		for (int i = 0; i < _listeners.size(); i++)
		{
			JniorConnectionListener jcl = (JniorConnectionListener)_listeners.elementAt(i);
			jcl.connectionAttempt(new EventObject(this));
		}
	}

	private void alertConnectionEstablished()
	{
		for (int i = 0; i < _listeners.size(); i++)
		{
			JniorConnectionListener jcl = (JniorConnectionListener)_listeners.elementAt(i);
			jcl.connectionEstablished(new EventObject(this));
		}
	}

	private void alertConnectionLost()
	{
	        System.out.println("alerting connection lost");
		for (int i = 0; i < _listeners.size(); i++)
		{
			JniorConnectionListener jcl = (JniorConnectionListener)_listeners.elementAt(i);
			jcl.connectionLost(new EventObject(this));
		}
	}

	public int getInputStates()
	{
		return _inputs;
	}

	public int getOutputStates()
	{
		return _outputs;
	}

	public long getTime()
	{
		return _time;
	}

   	/**
   	 * The thread name is built here, so setName must be called before start for the name to show;
   	 * as a daemon the thread does not keep the JVM alive.
   	 */
   	public void start()
   	{
      		Thread thd = new Thread(this);
      		thd.setDaemon (true);
      		thd.setName (String.format("%s:%s", this.getClass().getName(), this.getName()));
      		thd.start();
   	}

        public void run()
        {
        	DataInputStream jIn = null;
		DataOutputStream jOut = null;
	        byte [] msg;
	        long nextKeepAlive = 0;
        	Socket jRemote = null;
		int MsgType = 0;
		// Cleared on entry, so a close() made before the thread reaches this point is overwritten.
		shutdown = false;

		while(! shutdown)	// outer loop
		{
			try
			{
				// alert listeners that a connection is about to be attempted
				alertConnectionAttempt();

				// Listeners get the attempt alert first, so one may set the address in its
				// callback; with no usable address the loop waits five seconds and tries again
				// without connecting.
				if (null == _ipAddress || "0.0.0.0".equals(_ipAddress))
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException ex)
					{
					}
					continue;
				}

				int port = (0 != _port) ? _port : 9200;
				System.out.println(String.format("%s trying to connect to %s:%s",
					getName(), _ipAddress, port));
				jRemote = new Socket(InetAddress.getByName(_ipAddress), port);
				// A 60-second read timeout lets the reader wake up to check the keep-alive
				// deadline and the shutdown flag even when the device is silent.
				jRemote.setSoTimeout(60000);

				// alert listeners that the device is connected
				alertConnectionEstablished();
				jIn = new DataInputStream(jRemote.getInputStream());
				jOut = new DataOutputStream(new BufferedOutputStream(jRemote.getOutputStream(), 4096));

				ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(dataBytes);

				data.writeByte(126);               // Login command

				// The payload is the command byte followed by the user name and password, each as
				// a length byte and up to 255 bytes.
				writeString(_username, data);
				writeString(_password, data);
				System.out.println(_name + "   Remote UserName: "+_username);
				System.out.println(_name + "   Remote Password: ********");

				data.flush();

				sendMsg(dataBytes.toByteArray(), jOut);
				// The first keep-alive is due five minutes (300000 ms) after login.
				nextKeepAlive = System.currentTimeMillis() + 300000;
				_log.info("send login");

				while(!shutdown)
				{
					// SocketTimeoutException extends InterruptedIOException, so the timeout
					// handler must come first; the broader handler turns other interrupted reads
					// into an EOFException and so into a reconnect.
					try
					{
						// Bytes before a 1 are discarded, which resynchronizes on the frame start
						// marker; getMsg reads the rest of the header.
						while(jIn.readByte() != 1)	// wait for start of message
						{
						}
					}
					catch (SocketTimeoutException ex)
					{
						// A keep-alive is a single bare byte 6, outside the framed format, sent at
						// most once per five minutes while reads keep timing out.
						if(System.currentTimeMillis() >= nextKeepAlive)
						{
							nextKeepAlive = System.currentTimeMillis() + 300000;
							_log.info("Send keep-alive");
							jOut.writeByte(6);
							jOut.flush();
						}
						continue;
					}
					catch (InterruptedIOException iioe)
					{
						// break out of loop on connection issue
						throw new EOFException();
					}

					// close() may have been called while the read was blocked; this check stops
					// before a frame is parsed.
					if(shutdown)
					{
						_log.info("shutdown");
						break;
					}

					msg = getMsg(jIn);
					// A bad length or CRC is not retried: it ends the whole thread, not just this
					// connection.
					if (msg == null || msg.length == 0)
					{
						close();
						continue;	// close() sets shutdown, so the loop ends
					}

					_goodConnection = true;
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg));
					// The first payload byte selects the handler; 125 is only logged and unknown
					// types are ignored. Each handler reads the rest of the payload from this
					// stream.
					MsgType = in.readByte();
					_log.info(_name + "   MsgType: "+ MsgType+ "\r\n" + HexUtils.hexDump (msg, 0, msg.length));

					switch (MsgType)
					{
						case 125:
							_log.info(_name+" login "+_ipAddress+":"+_port);
							break;

						case 1:
							parseMonitor(in);
							break;

						case 2:
							parseExtendedMonitor(in);
							break;
					}
				}
			}
			catch (EOFException ex)
			{
				// EOFException is a subclass of IOException, so this handler must precede the
				// general one below.
				ex.printStackTrace();
				try
				{
					// Listeners hear of the loss only if a valid frame arrived on this connection;
					// if any close fails, the outer loop ends and the thread finishes.
					if (_goodConnection) alertConnectionLost();
					_goodConnection = false;
					if (null != jIn) jIn.close();
					if (null != jOut) jOut.close();
					if (null != jRemote) jRemote.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					break;
				}
				// pause 1 second before reconnecting
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
				}

			}
			catch (IOException ex)
			{
				// Connect failures land here as well as read errors; resources are closed before
				// listeners are alerted, the reverse of the EOF path.
				Throwable t = new Exception("unable to connect to " + _ipAddress).initCause(ex);
				t.printStackTrace();
				try
				{
					if (null != jIn) jIn.close();
					if (null != jOut) jOut.close();
					if (null != jRemote) jRemote.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					break;
				}
				// alert listeners that the connection was lost
				if (_goodConnection) alertConnectionLost();
				_goodConnection = false;
				// pause 1 second before reconnecting
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
				}

			}
		}
		// Reached when shutdown was set or a close failed, so the socket may already be closed.
		try
		{
			if (null != jRemote) jRemote.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		_log.info(_name+" connection ended");
	}

	/**
	 * Decodes a basic monitor payload: a length-prefixed "model version" string, eight 8-byte
	 * input records whose first byte is the state, eight 1-byte output states, then an 8-byte
	 * time. The input and output masks are rebuilt from zero, so bits above 7 stay cleared until
	 * an extended packet arrives.
	 */
	private void parseMonitor(DataInputStream in) throws IOException
	{
		int inputs = 0;
		int outputs = 0;

		String modelAndVersion = readString(in);

		// if the model is not set yet, read out the model, version, and
		// determine if the device can support an extended monitor packet
		if (null == _model)
		{
			_model = modelAndVersion.substring(0, modelAndVersion.indexOf(" "));
			System.out.println("model: " + _model);
			// Models starting with 412 get 4 inputs and 12 outputs, 414 gets 12 and 4, and any
			// other gets 8 and 8; a 412 therefore counts as extended because 12 > 8.
			_inputCount = (_model.startsWith("412")) ? 4 : ((_model.startsWith("414") ? 12 : 8));
			_outputCount = (_model.startsWith("412")) ? 12 : ((_model.startsWith("414") ? 4 : 8));

			_version = modelAndVersion.substring(modelAndVersion.indexOf(" ") + 1);

			_hasExtendedMonitorPacket = ((8 < _inputCount) || (8 < _outputCount));
		}

		for(int n = 0; n < 8; n++)
		{
			int state = in.readByte();
			// A state byte of 1 in the third record (n = 2) sets bit 2, giving 0x04.
			inputs |= (state << n);
			in.skip(7);
		}
		_inputs = inputs;

		for(int n = 0; n < 8; n++)
		{
			int state = in.readByte();
			outputs |= (state << n);
		}
		_outputs = outputs;
		_time = in.readLong();

		// then only alert listeners now if the device does not support extended monitor packets
		if (! _hasExtendedMonitorPacket)
		{
			for (int i = 0; i < _listeners.size(); i++)
			{
				JniorConnectionListener jcl = (JniorConnectionListener)_listeners.elementAt(i);
				jcl.monitorReceived(new EventObject(this));
			}
		}
	}

	/**
	 * Assumes a basic packet has just rebuilt bits 0 to 7, because channels from 8 up are only
	 * ORed into the current masks. Input records again take 8 bytes each and outputs 1 byte, and
	 * the trailing time is discarded. Example: outputCount 4 with states 1,0,0,1 adds bits 8 and
	 * 11, which is 0x900.
	 */
	private void parseExtendedMonitor(DataInputStream in) throws IOException
	{
		int inputs = _inputs;
		int outputs = _outputs;
		// read count and mask channel states into inputs
		{
			int inputCount = in.readByte();
			for(int n = 0; n < inputCount; n++)
			{
				int channel = n + 8;
				int state = in.readByte();
				inputs |= (state << channel);
				in.skipBytes(7);
			}
			_inputs = inputs;
		}
		// read count and mask channel states into outputs
		{
			int outputCount = in.readByte();
			for(int n = 0; n < outputCount; n++)
			{
				int state = in.readByte();
				outputs |= (state << (n + 8));
			}
			_outputs = outputs;
		}

		// ignore time
		in.readLong();

		// then alert the listeners that the monitor packet has been processed
		for (int i = 0; i < _listeners.size(); i++)
		{
			JniorConnectionListener jcl = (JniorConnectionListener)_listeners.elementAt(i);
			jcl.monitorReceived(new EventObject(this));
		}
	}

	private String readString(DataInputStream in) throws IOException
	{
		// Masked with 0xFF so lengths 128 to 255 are not read as negative.
		byte [] bData = new byte[in.readByte() & 0xFF];
		in.read(bData);
		return new String(bData);
	}

	private void writeString(String str, DataOutputStream out) throws IOException
	{
		// The length goes in one byte, so strings are cut to 255 characters; writeBytes keeps only
		// the low byte of each char.
		if(str.length() < 255)
		{
			out.writeByte(str.length());
			out.writeBytes(str);
		}
		else
		{
			out.writeByte(255);
			out.writeBytes(str.substring(0, 255));
		}
	}

	private byte [] getMsg(DataInputStream in) throws IOException
	{
		// After the start byte the header holds a signed 16-bit length and then the CRC16 of the
		// payload. Only lengths 1 to 1023 are accepted; other lengths and CRC mismatches return
		// null.
		int len = in.readShort();
		int crc = in.readShort() & 0xFFFF;
		if((0 < len) && (1024 > len))
		{
			byte [] data = new byte[len];
			in.readFully(data);
			if(crc != JANOS.CRC16(data, 0, len, 0))
				return null;
			return data;
		}
		return null;
	}

	/**
	 * Writes one frame in the layout getMsg reads: start byte 1, 16-bit length, CRC16 seeded with
	 * 0, then the payload, and flushes the buffered stream. A null message writes nothing.
	 */
	private void sendMsg(byte [] message, DataOutputStream out) throws IOException
	{
		if(message == null)
		{
			return;
		}
		out.writeByte(1);
		out.writeShort(message.length);
		out.writeShort(JANOS.CRC16(message, 0, message.length, 0));
		out.write(message);
		out.flush();
	}

	/**
	 * Only sets the flag; the reader notices after its next byte or within the 60-second read
	 * timeout, and the socket is closed when run exits.
	 */
	public void close()
	{
        	System.out.println("Close");
        	shutdown = true;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public String getName()
	{
		return _name;
	}

}
