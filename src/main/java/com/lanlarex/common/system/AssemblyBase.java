package com.lanlarex.common.system;

/**
 * Name, version, build time and release history of an assembly; subclasses set the fields in
 * their constructors.
 */
public abstract class AssemblyBase {
    /**
     * These stay null until a subclass constructor sets them, and the getters return them as they
     * are.
     */
    protected String NAME;
    protected String VERSION;
    protected String BUILD_TIME;
    protected ReleaseInfo[] RELEASE_NOTES;

    public String getName() {
        return NAME;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getBuildTime() {
        return BUILD_TIME;
    }

    public ReleaseInfo[] getReleaseNotes() {
        return RELEASE_NOTES;
    }
}
