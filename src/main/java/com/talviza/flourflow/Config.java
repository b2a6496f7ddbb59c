/*
 * Holds the application's settings in one static Json object backed by config.json in the
 * application's folder under /flash/talviza. init must run before the getters: it loads that file
 * if present, and otherwise moves the older registry settings into the Json, erasing each registry
 * key as it reads it, then saves the file. The getters read keys from the Json, the per-host ones
 * indexing the SourceHosts and DestinationHosts arrays of host objects. Once the file exists the
 * registry is no longer read.
 */
package com.talviza.flourflow;

import com.lanlarex.common.logging.AppLog;
import com.lanlarex.common.system.Application;
import com.lanlarex.common.utils.FileUtils;
import com.lanlarex.common.utils.StringUtils;
import com.integpg.system.JANOS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Json;

public class Config {
    /**
     * Registry prefix for the migrated settings; an app name of FlourFlow gives
     * AppData/FlourFlow/SensorId for the sensor id.
     */
    private static final String APPDATA_ROOT = "AppData/" + Application.getAppName();
    private static final String TALVIZA_PATH = "/flash/talviza";
    /**
     * Folder name is the lowercase application name under the talviza folder.
     */
    private static final String APPLICATION_PATH = String.format("%s/%s", TALVIZA_PATH, Application.getAppName().toLowerCase());
    /**
     * For an app name of FlourFlow this resolves to /flash/talviza/flourflow/config.json.
     */
    private static final String JSON_CONFIG_PATH = String.format("%s/%s", APPLICATION_PATH, "config.json");


    /**
     * Starts empty, so getters called before init see no keys; init either replaces it with the
     * file's contents or fills it from the registry.
     */
    private static Json JSON_CONFIG = new Json();

    static void init() {
        // Parent first, since File.mkdir creates only the last path element; the results are
        // ignored, so folders that already exist are not a problem.
        new File(TALVIZA_PATH).mkdir();
        new File(APPLICATION_PATH).mkdir();

        // if the json configuration file exists then use that configuration
        // otherwise move the configuration out of the registry into the file
        if (new File(JSON_CONFIG_PATH).exists()) {
            try {
                String jsonConfigFileContents = FileUtils.readAllText(JSON_CONFIG_PATH);
                JSON_CONFIG = new Json(jsonConfigFileContents);

                System.out.println("JSON_CONFIG: " + JSON_CONFIG);

            }
            catch (IOException ex) {
                // A read failure is only logged, leaving JSON_CONFIG as it was (empty on the first
                // call) and saving nothing, so the file stays untouched for the next start.
                AppLog.error("error reading configuration json file", ex);
            }
        }
        else {
            // Each value is the registry value or its default, e.g. ModbusSlaveId 1 and
            // TotalizerUnits -- when the key is absent; every key is cleared as it is read, so the
            // registry no longer holds the original afterwards.
            JSON_CONFIG.put("SensorId", getAndEraseRegistryString(String.format("%s/SensorId", APPDATA_ROOT), "ID"));
            JSON_CONFIG.put("ModbusSlaveId", getAndEraseRegistryInt(String.format("%s/ModbusSlaveId", APPDATA_ROOT), 1));

            JSON_CONFIG.put("EngineeringEmailRecipients", getAndEraseRegistryString(String.format("%s/EngineeringEmailRecipients", APPDATA_ROOT), ""));
            JSON_CONFIG.put("ProductionEmailRecipients", getAndEraseRegistryString(String.format("%s/ProductionEmailRecipients", APPDATA_ROOT), ""));

            JSON_CONFIG.put("TotalizerPulseInput", getAndEraseRegistryInt(String.format("%s/TotalizerPulseInput", APPDATA_ROOT), 1));
            JSON_CONFIG.put("TotalizerQtyPerPulse", getAndEraseRegistryDouble(String.format("%s/TotalizerQtyPerPulse", APPDATA_ROOT), 1.0));
            JSON_CONFIG.put("TotalizerUnits", getAndEraseRegistryString(String.format("%s/TotalizerUnits", APPDATA_ROOT), "--"));
            JSON_CONFIG.put("TotalizerMultiplier", getAndEraseRegistryDouble(String.format("%s/TotalizerMultiplier", APPDATA_ROOT), 1.0d));


            // Only one source host is read from the registry, so after migration SourceHosts has
            // zero or one entry.
            ArrayList<Json> typeHostsList = new ArrayList<>();

            String hostIpAddress = getAndEraseRegistryString(String.format("%s/SourceHost", APPDATA_ROOT), "");
            // Only the text none, in any case, leaves the host out; a missing key yields the
            // default empty string, which is not none, so that host is still added with an empty
            // IpAddress.
            if (!"none".equalsIgnoreCase(hostIpAddress)) {
                Json hostJson = new Json();
                hostJson.put("IpAddress", hostIpAddress);
                hostJson.put("StartingInput", getAndEraseRegistryInt(String.format("%s/SourceStartingInput", APPDATA_ROOT), 1));
                hostJson.put("InputCount", getAndEraseRegistryInt(String.format("%s/SourceInputCount", APPDATA_ROOT), 1));
                typeHostsList.add(hostJson);
            }

            JSON_CONFIG.put("SourceHosts", typeHostsList.toArray(new Json[0]));


            // Destinations come from two registry slots, giving DestinationHosts zero to two
            // entries in slot order.
            typeHostsList = new ArrayList<>();
            hostIpAddress = getAndEraseRegistryString(String.format("%s/Destination1Host", APPDATA_ROOT), "");
            if (!"none".equalsIgnoreCase(hostIpAddress)) {
                Json hostJson = new Json();
                hostJson.put("IpAddress", hostIpAddress);
                hostJson.put("StartingInput", getAndEraseRegistryInt(String.format("%s/Destination1StartingInput", APPDATA_ROOT), 1));
                hostJson.put("InputCount", getAndEraseRegistryInt(String.format("%s/Destination1InputCount", APPDATA_ROOT), 1));
                typeHostsList.add(hostJson);
            }

            hostIpAddress = getAndEraseRegistryString(String.format("%s/Destination2Host", APPDATA_ROOT), "");
            if (!"none".equalsIgnoreCase(hostIpAddress)) {
                Json hostJson = new Json();
                hostJson.put("IpAddress", hostIpAddress);
                hostJson.put("StartingInput", getAndEraseRegistryInt(String.format("%s/Destination2StartingInput", APPDATA_ROOT), 1));
                hostJson.put("InputCount", getAndEraseRegistryInt(String.format("%s/Destination2InputCount", APPDATA_ROOT), 1));
                typeHostsList.add(hostJson);
            }
            JSON_CONFIG.put("DestinationHosts", typeHostsList.toArray(new Json[0]));


            // write out the registry data to the configuration file
            JSON_CONFIG.save(JSON_CONFIG_PATH);
        }


    }

    /**
     * Each getAndErase helper reads with its default, then clears the key by writing an empty
     * string, even for int and double keys.
     */
    public static String getAndEraseRegistryString(String keyName, String defaultValue) {
        String value = JANOS.getRegistryString(keyName, defaultValue);
        JANOS.setRegistryString(keyName, "");
        return value;
    }
    public static int getAndEraseRegistryInt(String keyName, int defaultValue) {
        int value = JANOS.getRegistryInt(keyName, defaultValue);
        JANOS.setRegistryString(keyName, "");
        return value;
    }
    public static double getAndEraseRegistryDouble(String keyName, double defaultValue) {
        double value = JANOS.getRegistryDouble(keyName, defaultValue);
        JANOS.setRegistryString(keyName, "");
        return value;
    }

    public static String getSensorId() {
        return JSON_CONFIG.getString("SensorId");
    }

    /**
     * The cast assumes the value under SourceHosts is a Json array; the per-index getters below
     * rely on the same cast.
     */
    public static int getSourceHostCount() {
        Json[] sourceHostJsonArray = (Json[])JSON_CONFIG.get("SourceHosts");
        return sourceHostJsonArray.length;
    }
    /**
     * An index past the end returns null; only the upper bound is checked, so a negative index
     * throws ArrayIndexOutOfBoundsException. For the same case the starting-input and count
     * getters return -1 and the names getter an empty string.
     */
    public static String getSourceHostIpAddress(int index) {
        Json[] sourceHostJsonArray = (Json[])JSON_CONFIG.get("SourceHosts");
        if (index < sourceHostJsonArray.length) {
            Json sourceHostJson = sourceHostJsonArray[index];
            return sourceHostJson.getString("IpAddress");
        }
        else {
            return null;
        }
    }

    public static int getSourceStartingInput(int index) {
        Json[] sourceHostJsonArray = (Json[])JSON_CONFIG.get("SourceHosts");
        if (index < sourceHostJsonArray.length) {
            Json sourceHostJson = sourceHostJsonArray[index];
            return sourceHostJson.getInt("StartingInput");
        }
        else {
            return -1;
        }
    }

    public static int getSourceInputCount(int index) {
        Json[] sourceHostJsonArray = (Json[])JSON_CONFIG.get("SourceHosts");
        if (index < sourceHostJsonArray.length) {
            Json sourceHostJson = sourceHostJsonArray[index];
            return sourceHostJson.getInt("InputCount");
        }
        else {
            return -1;
        }
    }

    /**
     * Names is never written by the registry migration, so it exists only when config.json
     * supplies it.
     */
    public static String getSourceNames(int index) {
        Json[] sourceHostJsonArray = (Json[])JSON_CONFIG.get("SourceHosts");
        if (index < sourceHostJsonArray.length) {
            Json sourceHostJson = sourceHostJsonArray[index];
            return sourceHostJson.getString("Names");
        }
        else {
            return "";
        }
    }





    /**
     * The destination getters mirror the source ones over DestinationHosts, with the same results
     * for an index past the end.
     */
    public static int getDestinationHostCount() {
        Json[] destinationHostsHostJsonArray = (Json[])JSON_CONFIG.get("DestinationHosts");
        return destinationHostsHostJsonArray.length;
    }

    public static String getDestinationHostIpAddress(int index) {
        Json[] destinationHostsHostJsonArray = (Json[])JSON_CONFIG.get("DestinationHosts");
        if (index < destinationHostsHostJsonArray.length) {
            Json destinationHostJson = destinationHostsHostJsonArray[index];
            return destinationHostJson.getString("IpAddress");
        }
        else {
            return null;
        }
    }

    public static int getDestinationStartingInput(int index) {
        Json[] destinationHostsHostJsonArray = (Json[])JSON_CONFIG.get("DestinationHosts");
        if (index < destinationHostsHostJsonArray.length) {
            Json destinationHostJson = destinationHostsHostJsonArray[index];
            return destinationHostJson.getInt("StartingInput");
        }
        else {
            return -1;
        }
    }

    public static int getDestinationInputCount(int index) {
        Json[] destinationHostsHostJsonArray = (Json[])JSON_CONFIG.get("DestinationHosts");
        if (index < destinationHostsHostJsonArray.length) {
            Json destinationHostJson = destinationHostsHostJsonArray[index];
            return destinationHostJson.getInt("InputCount");
        }
        else {
            return -1;
        }
    }

    public static String getDestinationNames(int index) {
        Json[] destinationHostJsonArray = (Json[])JSON_CONFIG.get("DestinationHosts");
        if (index < destinationHostJsonArray.length) {
            Json destinationHostJson = destinationHostJsonArray[index];
            return destinationHostJson.getString("Names");
        }
        else {
            return "";
        }

    }












    /**
     * A migration with no registry keys gives input 1, 1.0 per pulse, units -- and multiplier 1.0.
     */
    static int getTotalizerPulseInput() {
        return JSON_CONFIG.getInt("TotalizerPulseInput");
    }

    static double getTotalizerQtyPerPulse() {
        return JSON_CONFIG.getDouble("TotalizerQtyPerPulse");
    }
    static String getTotalizerUnits() {
        return JSON_CONFIG.getString("TotalizerUnits");
    }
    static double getTotalizerMultiplier() {
        return JSON_CONFIG.getDouble("TotalizerMultiplier");
    }

    /**
     * Splits the stored list on commas; migration stores an empty string when no recipients were
     * set.
     */
    public static String[] getEngineeringEmailRecipients() {
        String emailRecipients = JSON_CONFIG.getString("EngineeringEmailRecipients");
        return StringUtils.split(emailRecipients, ",");
    }

    public static String[] getProductionEmailRecipients() {
        String emailRecipients = JSON_CONFIG.getString("ProductionEmailRecipients");
        return StringUtils.split(emailRecipients, ",");
    }

    /**
     * Migration stores 1 when the registry has no slave id.
     */
    static int getModbusSlaveId() {
        return JSON_CONFIG.getInt("ModbusSlaveId");
    }

    /**
     * The Ftp keys are not created by migration, so they exist only when config.json supplies
     * them.
     */
    public static String getFtpServer() {
        return JSON_CONFIG.getString("FtpServer");
    }

    public static String getFtpRemoteDirectory() {
        return JSON_CONFIG.getString("FtpRemoteDirectory");
    }

    public static String getFtpUsername() {
        return JSON_CONFIG.getString("FtpUsername");
    }

    public static String getFtpPassword() {
        return JSON_CONFIG.getString("FtpPassword");
    }
}
