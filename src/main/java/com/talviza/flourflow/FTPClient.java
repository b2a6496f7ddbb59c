/*
 * Speaks plain FTP over one control socket. Each command is written with CRLF and flushed, then
 * its reply is read, and callers test the reply's leading digit. connect must succeed before any
 * command, since it creates the reader and writer. store opens a passive data connection, sends
 * the file in binary, then reads the transfer's final reply. An optional StringBuilder records
 * each sent command and received line, with passwords masked.
 */
package com.talviza.flourflow;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * A small FTP client on port 21: each call answers true only on the server's success reply.
 * Files are stored in binary over a passive data connection. While the log is enabled it holds
 * the command and reply exchange.
 */
public class FTPClient
{
    private static final int FTP_PORT = 21;
    /**
     * Read timeout in milliseconds on the control socket, so a silent server ends a read with an
     * exception.
     */
    private static final int TIMEOUT = 30000;

    private Socket _socket;
    private BufferedReader _reader;
    private Writer _writer;
    /**
     * Null while logging is off; log() then does nothing.
     */
    private StringBuilder _log = null;

    public void enableLog(boolean enable)
    {
        _log = enable ? new StringBuilder() : null;
    }

    public String getLog()
    {
        return null == _log ? "" : _log.toString();
    }

    public boolean connect(String host) throws IOException
    {
        try
        {
            _socket = new Socket(host, FTP_PORT);
            _socket.setSoTimeout(TIMEOUT);
            // ISO-8859-1 maps each byte to one char, so replies and commands pass through
            // unchanged.
            _reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "ISO-8859-1"));
            _writer = new OutputStreamWriter(_socket.getOutputStream(), "ISO-8859-1");
            return readReply().startsWith("2");
        }
        catch (IOException ex)
        {
            // Connection failures are logged and answered as false rather than thrown.
            log("unable to connect to " + host + ": " + ex.getMessage());
            return false;
        }
    }

    public boolean login(String username, String password) throws IOException
    {
        String reply = command("USER " + username);
        // A 3xx reply asks for the password; a 2xx reply to USER alone means already logged in.
        if (reply.startsWith("3"))
        {
            reply = command("PASS " + password);
        }
        return reply.startsWith("2");
    }

    public boolean cwd(String directory) throws IOException
    {
        return command("CWD " + directory).startsWith("2");
    }

    public boolean store(String localPath, String remoteName) throws IOException
    {
        // Binary type, so the file's bytes are sent unchanged.
        if (!command("TYPE I").startsWith("2"))
        {
            return false;
        }

        String reply = command("PASV");
        if (!reply.startsWith("227"))
        {
            return false;
        }

        // 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)
        String[] numbers = reply.substring(reply.indexOf('(') + 1, reply.indexOf(')')).split(",");
        // The six numbers give host h1.h2.h3.h4 and port p1*256+p2; for example, 19,137 gives port
        // 19*256+137 = 5001.
        String dataHost = String.join(".", numbers[0], numbers[1], numbers[2], numbers[3]).replace(" ", "");
        int dataPort = Integer.parseInt(numbers[4].trim()) * 256 + Integer.parseInt(numbers[5].trim());

        // The data socket is opened before STOR, as passive mode expects; it and the file are both
        // closed when the block ends.
        try (InputStream in = new FileInputStream(localPath); Socket dataSocket = new Socket(dataHost, dataPort))
        {
            // Any reply other than a 1xx preliminary one means no transfer takes place.
            if (!command("STOR " + remoteName).startsWith("1"))
            {
                return false;
            }

            OutputStream out = dataSocket.getOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; -1 != (count = in.read(buffer)); )
            {
                out.write(buffer, 0, count);
            }
        }
        // Closing the data socket ends the file for the server, and only then is the completion
        // reply read.
        return readReply().startsWith("2");
    }

    /**
     * Says QUIT when connected and closes the connection; safe after a failed connect.
     */
    public void close()
    {
        try
        {
            // QUIT is sent only on an open socket, and the socket is closed in finally even if
            // QUIT fails.
            if (null != _socket && _socket.isConnected() && !_socket.isClosed())
            {
                command("QUIT");
            }
        }
        catch (IOException ex)
        {
            log("error closing: " + ex.getMessage());
        }
        finally
        {
            try
            {
                if (null != _socket)
                {
                    _socket.close();
                }
            }
            catch (IOException ex)
            {
                log("error closing: " + ex.getMessage());
            }
        }
    }

    private String command(String command) throws IOException
    {
        log("> " + (command.startsWith("PASS ") ? "PASS ****" : command));
        _writer.write(command + "\r\n");
        _writer.flush();
        return readReply();
    }

    /**
     * Reads one reply, multi-line ones to their last line "nnn text", and answers that line.
     */
    private String readReply() throws IOException
    {
        String line = readLine();
        // A dash after the code, as in "220-Welcome", starts a multi-line reply that ends at the
        // first line beginning "220 ".
        if (line.length() > 3 && '-' == line.charAt(3))
        {
            String end = line.substring(0, 3) + " ";
            while (!line.startsWith(end))
            {
                line = readLine();
            }
        }
        return line;
    }

    private String readLine() throws IOException
    {
        String line = _reader.readLine();
        log("< " + line);
        // A null from readLine means end of stream; it is logged before it becomes an IOException.
        if (null == line)
        {
            throw new IOException("connection closed by the server");
        }
        return line;
    }

    private void log(String line)
    {
        if (null != _log)
        {
            _log.append(line).append("\r\n");
        }
    }
}
