/*
 * Ends one transmission session per test and checks where its reports go: to a local Apache
 * FtpServer when the config names a server, or to MailComposer otherwise. The server starts once
 * for the class. It has a single user whose home is a fresh temporary folder holding a reports
 * folder. Each test then compares what arrived there, or what was logged or mailed, with the files
 * made locally.
 */
package com.talviza.flourflow;

import com.integpg.system.MailComposer;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reports at a session's end: mailed, and uploaded to a real FTP server on 127.0.0.1:21.
 */
class TransmissionLogTest {
    /**
     * Only the part of this log that is added during a test is inspected; see
     * refusedLoginStoresNothing.
     */
    private static final Path FTP_LOG = Path.of("/flourflow_ftp.log");
    private static FtpServer _server;
    private static Path _home;

    @BeforeAll
    static void startFtpServer() throws Exception {
        // A fresh home on every run, so files left by earlier runs cannot satisfy the upload
        // checks.
        _home = Files.createTempDirectory("ftp");
        Files.createDirectory(_home.resolve("reports"));
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(21);
        serverFactory.addListener("default", listenerFactory.createListener());
        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("flour");
        user.setPassword("secret");
        user.setHomeDirectory(_home.toString());
        // WritePermission lets the user store files; uploads need it.
        user.setAuthorities(List.of(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        _server = serverFactory.createServer();
        _server.start();
    }

    @AfterAll
    static void stopFtpServer() {
        _server.stop();
    }

    private static void endSession(String config) throws Exception {
        // The extra settings are spliced into one JSON object after SensorId F1, and that id
        // appears in the report file names checked below.
        TestSupport.config("{\"SensorId\":\"F1\",\"TotalizerPulseInput\":1," + config + "}");
        long now = System.currentTimeMillis();
        // The session ends one second after it starts.
        new TransmissionSession(now, 2, "Rye", 1, "Bin 1").endSession(now + 1000);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    void uploadsBothFilesThenEofTxt() throws Exception {
        endSession("\"FtpServer\":\"127.0.0.1\",\"FtpUsername\":\"flour\",\"FtpPassword\":\"secret\",\"FtpRemoteDirectory\":\"reports\"");
        // Reports are picked out by "_F1_" in their names under flash/FlourFlow; exactly two are
        // expected.
        File[] local = TestSupport.localFile("").listFiles((dir, name) -> name.contains("_F1_"));
        assertEquals(2, local.length);
        for (File file : local)
            assertArrayEquals(read(file), read(_home.resolve("reports").resolve(file.getName()).toFile()));
        // EOF.TXT has to match the copy left in /temp and arrive in the same remote folder, next
        // to the reports.
        assertArrayEquals(read(new File("/temp/EOF.TXT")), read(_home.resolve("reports/EOF.TXT").toFile()));
    }

    @Test
    void refusedLoginStoresNothing() throws Exception {
        // The log size before the session, or 0 when there is no log yet.
        long logSize = Files.exists(FTP_LOG) ? Files.size(FTP_LOG) : 0;
        endSession("\"FtpServer\":\"127.0.0.1\",\"FtpUsername\":\"flour\",\"FtpPassword\":\"wrong\",\"FtpRemoteDirectory\":\"none\"");
        // The home still holds only the pre-made reports folder, so nothing was created under it.
        assertArrayEquals(new String[]{"reports"}, _home.toFile().list());
        // Math.min keeps the start index within the log's current length, so substring cannot
        // throw if the log has become shorter.
        String log = Files.readString(FTP_LOG).substring((int) Math.min(logSize, Files.size(FTP_LOG)));
        assertTrue(log.contains("unable to log in to 127.0.0.1"), log);
        // 530 is the FTP reply to a login that was not accepted; the check expects that reply
        // logged after a "< " prefix.
        assertTrue(log.contains("< 530 "), log);
    }

    @Test
    void withoutFtpServerMailsEachRecipientItsOwn() throws Exception {
        // The server's total connection count; an unchanged count after the session shows that no
        // FTP connection was opened.
        int connections = ((DefaultFtpServer) _server).getServerContext().getFtpStatistics().getTotalConnectionNumber();
        // SENT is static and shared by all tests, so it is emptied first.
        MailComposer.SENT.clear();
        endSession("\"ProductionEmailRecipients\":\"a@x,,b@x\"");
        assertEquals(connections, ((DefaultFtpServer) _server).getServerContext().getFtpStatistics().getTotalConnectionNumber());
        // The empty entry between the two commas sends no mail, so three entries yield 2 mails.
        assertEquals(2, MailComposer.SENT.size());
        // The first mail's attachment is the local Production_F1_ csv file with digits in its
        // name.
        assertTrue(MailComposer.SENT.get(0).matches("mail to a@x: Production .*\\[flash/FlourFlow/Production_F1_\\d+\\.csv]"), MailComposer.SENT.get(0));
        assertTrue(MailComposer.SENT.get(1).startsWith("mail to b@x: Production "), MailComposer.SENT.get(1));
    }
}
