/*
 * Collects one connection's text into a string on a Runnable thread. It either connects out to an
 * address and port or accepts once from a given server socket. Lines are appended with CRLF
 * endings until end of stream, a read timeout or a read error. The socket and any server socket
 * are then closed and running drops to false. Errors go to an internal log string, or to standard
 * output once the log is disabled.
 */
package com.talviza.flourflow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

class TextCollector implements Runnable
{

	private ServerSocket socket = null;
	private Socket data = null;
	private InetAddress address = null;
	private int port = 0;
	private String content = "";
	private volatile boolean running = false;
	private int so_timeout;
	private String log = "";
	private boolean secure;

	TextCollector(ServerSocket serverSocket, int to, boolean sec)
	{
		this.socket = serverSocket;
		this.so_timeout = to;
		this.secure = sec;
	}

	TextCollector(InetAddress addr, int portnum, int to, boolean sec)
	{
		this.address = addr;
		this.port = portnum;
		this.so_timeout = to;
		this.secure = sec;
	}

	public void run()
	{
		running = true;
		try
		{
			if(socket == null)
			{
				data = new Socket(address, port);
			}
			else
			{
				data = socket.accept();
			}
			if(secure)
				data.setSecure(true);
			data.setSoTimeout(so_timeout);
			BufferedReader in = new BufferedReader(new InputStreamReader(data.getInputStream()));
			try
			{
				String str;
				while(((str = in.readLine()) != null))
				{
					content += (str + "\r\n");
				}
			}
			catch(SocketTimeoutException ste)
			{
				logprintln(ste);
			}
			catch(IOException ioe)
			{
				// Another read error also ends collection, and the sockets are still closed.
				logprintln(ioe);
			}
			data.close();
			// The server socket is closed too, so a collector built on one accepts only a single
			// connection.
			if(socket != null)
				socket.close();
		}
		catch(IOException ioe)
		{
			logprintln(ioe);
		}
		// Cleared after success or any IOException, so callers can poll isRunning and read
		// getContent once it turns false.
		running = false;
	}

	String getContent()
	{
		return content;
	}

	boolean isRunning()
	{
		return running;
	}

	void resetLog()
	{
		log = "";
	}

	void disableLog()
	{
		log = null;
	}

	String getLog()
	{
		return log;
	}

	private void logprintln(Object obj)
	{
		logprint(obj);
		logprint("\r\n");
	}

	private void logprint(Object obj)
	{
		// resetLog turns collection back on after disableLog.
		if(log == null)
			System.out.print(obj);
		else
			log += obj.toString();
	}
}
