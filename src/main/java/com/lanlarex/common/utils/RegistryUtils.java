/*
 * Registry reads that fall back to a default.
 */
package com.lanlarex.common.utils;

import com.integpg.system.JANOS;

public class RegistryUtils {

    public static int getRegistryKey(String key, int defaultValue) {
        return JANOS.getRegistryInt(key, defaultValue);
    }

    public static boolean getRegistryKey(String key, boolean defaultValue) {
        // A missing or blank value gives the default; otherwise only "true" in any case, or "1",
        // counts as true.
        String value = JANOS.getRegistryString(key, "").trim();
        if (value.isEmpty())
            return defaultValue;
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
