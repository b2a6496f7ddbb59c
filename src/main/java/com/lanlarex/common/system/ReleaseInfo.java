/*
 * Holds one release's version, its date and its notes in order, built by chaining addNote calls.
 */
package com.lanlarex.common.system;

import java.util.ArrayList;

/**
 * One release: its version, its date and one note per change.
 */
public class ReleaseInfo {
    private final String _version;
    private final String _date;
    private final ArrayList<String> _releaseNotes = new ArrayList<>();

    public ReleaseInfo(String version, String date) {
        _version = version;
        _date = date;
    }

    /**
     * Returns this, so notes chain as new ReleaseInfo(v, d).addNote(a).addNote(b).
     */
    public ReleaseInfo addNote(String note) {
        _releaseNotes.add(note);
        return this;
    }

    public String getVersion() {
        return _version;
    }

    public String getDate() {
        return _date;
    }

    /**
     * Answers the list itself, so any change made to it changes this release.
     */
    public ArrayList<String> getReleaseNotes() {
        return _releaseNotes;
    }
}
