/*
 * Identifies the library to the AssemblyBase machinery by filling in its inherited name, version,
 * build-time and release-note fields in the constructor.
 */
package com.lanlarex.common;

import com.lanlarex.common.system.AssemblyBase;
import com.lanlarex.common.system.ReleaseInfo;

public class CommonLib extends AssemblyBase {
    public CommonLib() {
        NAME = "INTEG.CommonLib";
        VERSION = "2.1./*//*/224";
        BUILD_TIME="build-time:06/18/20 15:58 -04:00";

        // Release entries are listed oldest first, and each addNote returns its ReleaseInfo so
        // several notes chain onto one entry inside the array initializer.
        RELEASE_NOTES=new ReleaseInfo[] { new ReleaseInfo("1.0","19 oct 2019")
                                              .addNote("initial release"),
                                          new ReleaseInfo("2.0","16 jan 2020")
                                              .addNote("added external device classes"),
                                          new ReleaseInfo("2.1","08 may 2020")
                                              .addNote("added ApplicationUtils class")
                                              .addNote("added duplicate instance check to ApplicationUtils")
                                        };
    }

}
