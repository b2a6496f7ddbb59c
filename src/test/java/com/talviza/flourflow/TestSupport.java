package com.talviza.flourflow;

import com.lanlarex.common.system.Application;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Names the application as the start does, and keeps a config.json that was there before the
 * tests: it comes back when the test JVM ends.
 */
public class TestSupport {
    /**
     * This is an absolute path at the root of the host's filesystem, not under the working folder.
     */
    static final Path CONFIG = Path.of("/flash/talviza/flourflow/config.json");

    static {
        Application.setAppName("FlourFlow");
        try {
            Files.createDirectories(CONFIG.getParent());
            Files.createDirectories(Path.of("/temp"));
            Files.createDirectories(Path.of("flash")); // the working folder's, as / has on the controller
            // The file is read before any test writes it, so the hook restores the state from
            // before the run.
            byte[] saved = Files.exists(CONFIG) ? Files.readAllBytes(CONFIG) : null;
            // Restoring happens only when the JVM ends. Between tests, config.json holds whatever
            // the last test wrote.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    if (null == saved)
                        Files.deleteIfExists(CONFIG);
                    else
                        Files.write(CONFIG, saved);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }));
        } catch (IOException ex) {
            // A failure here fails the class's static initialisation, so every test using
            // TestSupport fails.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Writes config.json and loads it as a start does.
     */
    public static void config(String json) throws IOException {
        Files.writeString(CONFIG, json);
        Config.init();
    }

    public static void removeConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that is already true never
        // fails. Polling is every 10 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10))
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
    }

    public static File localFile(String name) {
        return new File("flash/FlourFlow/" + name);
    }
}
