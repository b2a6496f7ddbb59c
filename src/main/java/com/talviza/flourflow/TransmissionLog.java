/*
 * Records each finished transmission session as rows in two per-day CSV files, emails the updated
 * files and uploads them by FTP. makeEntries calls makeEntry twice, production first and
 * engineering second. Each call appends one row to its file (adding a header if the file is new),
 * mails the file to that log type's recipients and returns the file's path. ftpFiles then
 * connects, logs in, optionally changes the remote directory, and stores both files followed by an
 * EOF.TXT marker, creating the marker locally if it is absent. Write, mail and upload failures are
 * logged rather than thrown to the caller.
 */
package com.talviza.flourflow;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.logging.BakFileLog;
import com.lanlarex.common.logging.Logger;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.FileUtils;
import com.integpg.system.MailComposer;

import java.io.File;
import java.io.IOException;
import java.text.QuickDateFormat;

public class TransmissionLog
{    
    /**
     * Only the session start time feeds the filename, so all sessions starting on the same day
     * append to one file per log type.
     */
    private static final QuickDateFormat FILENAME_DATE_FORMAT = new QuickDateFormat("yyyyMMdd");
    public static final QuickDateFormat ENTRY_DATE_FORMAT = new QuickDateFormat("yyyy-MM-dd");
    public static final QuickDateFormat ENTRY_TIME_FORMAT = new QuickDateFormat("HH:mm:ss.fff");
    /**
     * FTP progress and the client's transcript go to a separate log named from the assembly name
     * plus "_ftp.log".
     */
    private static final Logger FTP_LOG = BakFileLog.getLogger(AssemblyInfo.getInfo().getName() + "_ftp.log");
    /**
     * The relative folder flash/<app name> holds both CSV files; makeEntry creates it on demand.
     */
    private static final File STORAGE_LOCATION = new File("flash/" + Application.getAppName());
    private static final String EOF_FILE_PATH = "/temp/EOF.TXT";
    
    /**
     * filepaths[0] always holds the production path and filepaths[1] the engineering path. Both
     * are uploaded in one FTP session, only after both files have been written and mailed. A path
     * is returned even when its append failed.
     */
    public static void makeEntries(final TransmissionSession transmissionSession)
    {
        final String[] filepaths = new String[2];
        filepaths[0] = makeEntry(transmissionSession, false);
        filepaths[1] = makeEntry(transmissionSession, true);
        ftpFiles(filepaths);
    }
    
    private static String makeEntry(final TransmissionSession transmissionSession, final boolean isTotalizedLog)
    {
        // mkdir creates only the last folder level, and its false result when the folder already
        // exists is ignored.
        STORAGE_LOCATION.mkdir();
        final String logType = (isTotalizedLog ? "Engineering" : "Production");
        // Example: the engineering log for sensor id S1 becomes flash/<app
        // name>/Engineering_S1_<yyyyMMdd>.csv.
        final String filename  = String.format("%s/%s_%s_%s.csv", STORAGE_LOCATION.getPath(), logType, Config.getSensorId(), FILENAME_DATE_FORMAT.format(transmissionSession.getStartTime()));
        String entry;

        // The engineering row adds a ninth column with the Modbus reading formatted to two
        // decimals, so a failed read shows as -1.00. In both rows %.0f rounds the quantity to a
        // whole number, so 1234.6 prints as 1235. Rows end with CRLF.
        if (isTotalizedLog)
        {  
            // engineering log, include modbus totalized flow value
            entry = String.format("%s, %s, %s, %s, %s, %.0f, %s, %s, %.2f\r\n",
                        Config.getSensorId(),  
                        ENTRY_DATE_FORMAT.format(transmissionSession.getStartTime()), 
                        ENTRY_TIME_FORMAT.format(transmissionSession.getStartTime()), 
                        ENTRY_DATE_FORMAT.format(transmissionSession.getEndTime()), 
                        ENTRY_TIME_FORMAT.format(transmissionSession.getEndTime()), 
                        transmissionSession.getTotalizedQuantity(),
                        transmissionSession.getSourceTankName(),
                        transmissionSession.getDestinationTankName(),
                        transmissionSession.getTotalizedQuantityFromModbus());
        }
        else
        {
            // The production row has the same first eight columns without the Modbus value.
            entry = String.format("%s, %s, %s, %s, %s, %.0f, %s, %s\r\n",
                        Config.getSensorId(),  
                        ENTRY_DATE_FORMAT.format(transmissionSession.getStartTime()), 
                        ENTRY_TIME_FORMAT.format(transmissionSession.getStartTime()), 
                        ENTRY_DATE_FORMAT.format(transmissionSession.getEndTime()), 
                        ENTRY_TIME_FORMAT.format(transmissionSession.getEndTime()), 
                        transmissionSession.getTotalizedQuantity(),
                        transmissionSession.getSourceTankName(),
                        transmissionSession.getDestinationTankName());
        }
        
        try
        {
            final File file = new File(filename);
            
            // The header is chosen before the append, so only the first row in a new file carries
            // it. If the file is deleted during the day, the next row starts a fresh file with a
            // header. Each header has as many columns as its row format.
            if (!file.exists())            
            {
                if (isTotalizedLog)
                {
                    entry = String.format("Sensor Id, Start Date, Start Time, End Date, End Time, Quantity, Source Tank Name, Destination Tank Name, Totalized Value \r\n%s",
                                          entry);
                }
                else
                {
                    entry = String.format("Sensor Id, Start Date, Start Time, End Date, End Time, Quantity, Source Tank Name, Destination Tank Name\r\n%s",
                                          entry);
                }
            }
            
            FileUtils.appendAllBytes(filename, entry.getBytes());
            
        }
        catch (IOException ex)
        {
            // A failed write is only logged, so the email still goes out, possibly with a file
            // that lacks the new row.
            AppLog.error("error making transmission log entry", ex);
        }

        // send email
        final String[] recipients = isTotalizedLog ? Config.getEngineeringEmailRecipients() : Config.getProductionEmailRecipients();
        // This count goes to standard output, not to the application log.
        System.out.println("email recipient count: " + recipients.length);
        
        for (String recipient : recipients)
        {
            // Blank entries in the configured recipient list are skipped.
            if ("".equalsIgnoreCase(recipient))
            {
                continue;
            }
            
            // Each recipient gets a separate message, and failures are caught per recipient, so
            // one bad address does not stop the rest.
            try
            {
                AppLog.info("   email recipient: " + recipient);
                final MailComposer mc = new MailComposer();
                mc.setToAddress(recipient);
                mc.setSubject(String.format("%s Flour Tranmission Log Report", logType));
                mc.setMessage(String.format("Attached is the %s Flour Tranmission Log that has just been updated.", logType));
                // The whole CSV file is attached, so every email carries all rows so far for that
                // day and log type.
                mc.setAttachment(filename);
                mc.send();
            }
            catch (Exception ex)
            {
                AppLog.error("Error emailing tranmission log", ex);
            }
        }

        return filename;
   }

    
    /**
     * Each path is uploaded under its base name into the current remote directory, and the EOF
     * marker is sent last. An empty server setting turns off uploading entirely.
     */
    public static void ftpFiles(final String[] filePaths)
    {
        final String ftpServer = Config.getFtpServer();
        
        if ("".equalsIgnoreCase(ftpServer))
        {
            FTP_LOG.info("ftpServer not set");
            return;
        }
            
        final FTPClient ftpClient = new FTPClient();
        // Logging must be enabled before connecting so that getLog can later return the full
        // session transcript. That transcript is written whether or not connect and login succeed.
        ftpClient.enableLog(true);
        
        try
        {
            FTP_LOG.info("connect to " + ftpServer);

            if (ftpClient.connect(ftpServer)) 
            {
                final String username = Config.getFtpUsername();
                final String password = Config.getFtpPassword();
                FTP_LOG.info("log in to " + ftpServer);

                if (ftpClient.login(username, password))
                {
                    String remoteDirectoryOnFtp = Config.getFtpRemoteDirectory();
                    
                    // The value "none" is treated like an empty setting, leaving uploads in the
                    // directory that login starts in.
                    if ("none".equalsIgnoreCase(remoteDirectoryOnFtp))
                    {
                        remoteDirectoryOnFtp = "";
                    }

                    if (!"".equalsIgnoreCase(remoteDirectoryOnFtp))
                    {
                        // change working directory to that specified
                        FTP_LOG.info("change working directory to " + remoteDirectoryOnFtp);
                        // The result of cwd is not checked, so if it fails the files land in the
                        // login directory.
                        ftpClient.cwd(remoteDirectoryOnFtp);
                    }

                    for (String filePath : filePaths)
                    {
                        final File file = new File(filePath);
                        FTP_LOG.info("send " + file + " to /" + remoteDirectoryOnFtp + " as " + file.getName());

                        // Only the base name is used remotely, so the local flash folder does not
                        // appear on the server.
                        if (!ftpClient.store(file.getPath(), file.getName()))
                        {
                            FTP_LOG.error("unable to send file to " + ftpServer);
                        }
                    }

                    // The marker is created once and reused for later uploads. It is stored after
                    // the data files so that it arrives last.
                    if(!(new File(EOF_FILE_PATH)).exists())
                    {
                        createEofTxtFile();
                    }
                    
                    if (!ftpClient.store(EOF_FILE_PATH, "EOF.TXT"))
                    {
                        FTP_LOG.error("unable to send EOF.TXT file to " + ftpServer);
                    }
                }
                else
                {
                    FTP_LOG.error("unable to log in to " + ftpServer);
                }
            }
            else
            {
                FTP_LOG.error("unable to connect to " + ftpServer);
            }

            String ftpLog = ftpClient.getLog();
            FTP_LOG.info("ftpLog: " + ftpLog);
   
        }
        catch (Exception ex)
        {
            // Any exception here skips the remaining uploads, including the EOF marker.
            FTP_LOG.error("error sending file via ftp", ex);
        }
        finally
        {
            // Runs on every path, including a failed connect, so the client is always closed.
            FTP_LOG.info("closing ftp client");
            ftpClient.close();
        }
    }
    
    private static void createEofTxtFile()
    {
        try
        {
            // The marker's content is the single ASCII character '0'.
            FileUtils.writeAllBytes(EOF_FILE_PATH, new byte[]{'0'});
        }
        catch (IOException ex)
        {
            FTP_LOG.error("error creating EOF.TXT file", ex);            
        }
    }
}
