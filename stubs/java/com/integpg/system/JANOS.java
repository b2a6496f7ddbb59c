/*
 * Stand-in for the controller runtime's com.integpg.system.JANOS. The registry is a properties
 * file (system property janos.registry, default /flash/registry.properties) and the local
 * inputs are set from the console (StandInConsole: "din <n> <0|1>").
 */
package com.integpg.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class JANOS {
    private static final long START = System.nanoTime();
    private static final int[] INPUT_COUNTERS = new int[32];
    private static int _inputStates;
    private static long _ioSignature;

    private static File registryFile() {
        return new File(System.getProperty("janos.registry", "/flash/registry.properties"));
    }

    private static synchronized Properties loadRegistry() {
        Properties registry = new Properties();
        if (registryFile().exists()) {
            try (InputStream in = new FileInputStream(registryFile())) {
                registry.load(in);
            } catch (IOException ex) {
                syslog("unable to read the registry: " + ex);
            }
        }
        return registry;
    }

    public static String getRegistryString(String key, String defaultValue) {
        return loadRegistry().getProperty(key, defaultValue);
    }

    public static int getRegistryInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getRegistryString(key, "").trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static double getRegistryDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(getRegistryString(key, "").trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static synchronized void setRegistryString(String key, String value) {
        Properties registry = loadRegistry();
        registry.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(registryFile())) {
            registry.store(out, "stand-in controller registry");
        } catch (IOException ex) {
            syslog("unable to write the registry: " + ex);
        }
    }

    /**
     * CRC-16 over the reflected polynomial 0xA001; a seed of 0xFFFF gives the Modbus CRC.
     */
    public static int CRC16(byte[] bytes, int off, int len, int seed) {
        int crc = seed & 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++)
                crc = (0 != (crc & 1)) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    public static synchronized int getInputCounter(int channel) {
        return INPUT_COUNTERS[channel];
    }

    public static synchronized long getIoSignature() {
        return _ioSignature;
    }

    /**
     * Sets local input n (from 1): the change goes into the I/O log, the signature changes and
     * an off-to-on transition is counted.
     */
    static synchronized void setInput(int channel, boolean state) {
        int bit = 1 << (channel - 1);
        if (state == (0 != (_inputStates & bit)))
            return;
        _inputStates ^= bit;
        if (state)
            INPUT_COUNTERS[channel - 1]++;
        Iolog.logInputChange(_inputStates, bit);
        _ioSignature++;
    }

    /**
     * Text only goes to stdout here, not into the controller's system log.
     */
    public static void syslog(String text) {
        System.out.println("syslog: " + text);
    }

    /**
     * Counts from the first load of this class, not from the controller's boot as on the runtime.
     */
    public static long uptimeMillis() {
        return (System.nanoTime() - START) / 1000000;
    }
}
