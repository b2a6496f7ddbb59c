package com.lanlarex.common.system;

/**
 * The application's name, set by its start before any class that reads it in a static field is
 * loaded.
 */
public class Application {
    private static String _appName;

    public static void setAppName(String appName) {
        // Static fields that read the name take it when their class loads, so a later change does
        // not reach them.
        _appName = appName;
    }

    public static String getAppName() {
        return _appName;
    }
}
