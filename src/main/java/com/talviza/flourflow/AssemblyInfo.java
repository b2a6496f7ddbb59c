/*
 * Supplies the application's identity through one eagerly built instance: the private constructor
 * assigns the name, version, build-time and release-note fields inherited from AssemblyBase, and
 * getInfo returns that instance to every caller.
 */
package com.talviza.flourflow;

import com.lanlarex.common.system.AssemblyBase;
import com.lanlarex.common.system.ReleaseInfo;

public class AssemblyInfo extends AssemblyBase {
    /**
     * Created during class initialization, so getInfo never returns null and the fields are
     * assigned exactly once.
     */
    private static final AssemblyInfo _this = new AssemblyInfo();
    /**
     * A compile-time constant, so reading APP_ID from another class copies the value in and does
     * not by itself initialize AssemblyInfo or run the constructor.
     */
    public static final int APP_ID = 10500;

    /**
     * Returns the shared instance itself, so any change to its fields is seen by every caller.
     */
    public static AssemblyInfo getInfo() {
        return _this;
    }

    /**
     * Private, so _this is the only instance; it writes straight to the inherited fields instead
     * of taking arguments.
     */
    private AssemblyInfo() {
        NAME = "FlourFlow";
        VERSION = "7.2./*//*/147";
        BUILD_TIME = "build-time:10/08/20 21:05 -04:00";
        // Each ReleaseInfo takes a version and a date string, and addNote returns a ReleaseInfo so
        // notes chain in the order written; entries run from the first release to the current one,
        // and the trailing comma after the last element is legal in an array initializer.
        RELEASE_NOTES = new ReleaseInfo[]{
                new ReleaseInfo("0.1", "13 mar 2019").addNote("initial implementation").addNote("connect to source and destination jniors").addNote("monitor totalizer input"),
                new ReleaseInfo("0.2", "28 mar 2019").addNote("implementing changes that pat sent").addNote("only 4 sources available")
                        .addNote("watch the flow pulse to determine if a session starts or if enough time passes since the last flow pulse then end the session")
                        .addNote("use modbus 485 to read the accumulating totalized value from the flow meter and write it to the engineering log"),
                new ReleaseInfo("1.0", "29 mar 2019").addNote("release 1.0"),
                new ReleaseInfo("1.1", "23 apr 2019").addNote("changed the serial settings to use the values from the registry"),
                new ReleaseInfo("1.2", "24 apr 2019").addNote("made the tank input patterns configurable"),
                new ReleaseInfo("1.3", "26 apr 2019").addNote("modbus is working"),
                new ReleaseInfo("2.0", "30 apr 2019").addNote("change in detection of source tank changes so that a source tank signal that goes away right before the destination tank signal we dont end up with a -1 for the source")
                        .addNote("report the totalized value in KG and not tonnes"),
                new ReleaseInfo("2.1", "05 jun 2019").addNote("- reverted the change to source tank assignment.  The source tank cannot change after the start of the transmission.")
                        .addNote("* changed the totalized quantity log entry from %.2f to %.0f.  The customer did not want decimal places"),
                new ReleaseInfo("3.0", "21 aug 2019").addNote("+ add sensor id configuration so that it can be added to each row of the report."),
                new ReleaseInfo("4.0", "28 aug 2019").addNote("+ add sensor id to the filename."),
                new ReleaseInfo("4.1", "15 oct 2019").addNote("! addressed possible bug in getMsg from JniorConnection"),
                new ReleaseInfo("5.0", "25 oct 2019").addNote("+ adding web page configuration").addNote("* using INTEG.common library"),
                new ReleaseInfo("5.1", "30 oct 2019").addNote("+ adding ftp delivery of report files"),
                new ReleaseInfo("5.2", "30 oct 2019").addNote("- removing EOF.TXT at start of ftp session"),
                new ReleaseInfo("5.3", "04 nov 2019").addNote("! fixing issue where start session and end session times were the same in the production report").addNote("- removing the removal of the EOF.TXT at start of ftp session"),
                new ReleaseInfo("6.0", "18 dec 2019").addNote("! fixing issue with jnior connection timing out"),
                new ReleaseInfo("7.0", "12 mar 2020").addNote("+ adding host names so that input numbers are not used in the reports"),
                new ReleaseInfo("7.1", "26 may 2020").addNote("+ refactor the ftpclient class into this applicaiton from the camera app")
                        .addNote("~ changing the logging to use .bak files.  the addition of the logarchiver application will commpress the .bak files into zip archives"),
                new ReleaseInfo("7.2", "09 oct 2020").addNote("~ pulled in the latest changes for the ftp client class"),
        };
    }
}
