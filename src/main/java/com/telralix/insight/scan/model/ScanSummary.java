/*
 * Holds a scan's tallies of archives, directories, files, class files, inaccessible files and
 * errors as plain long fields behind getters and setters, and is Serializable so a summary can be
 * stored or sent in Java's serialized form.
 */
package com.telralix.insight.scan.model;

import java.io.Serializable;
import java.util.List;

/**
 * The counts of what a scan found.
 */
public class ScanSummary
    implements Serializable
{
    /**
     * Kept fixed so serialized summaries stay readable after compatible field changes; it must be
     * raised when a change breaks the serialized form.
     */
    private static final long serialVersionUID = 1L;

    private long archives;

    private long directories;

    private long files;

    private long classFiles;

    private long inaccessibleFiles;

    private long errorCount;

    private List<String> ipAddresses;

    /**
     * Setters take any value, negative ones included; nothing here checks the counts or relates
     * them to each other.
     */
    public long getArchives() {
        return archives;
    }

    public void setArchives(final long archives) {
        this.archives = archives;
    }

    public long getDirectories() {
        return directories;
    }

    public void setDirectories(final long directories) {
        this.directories = directories;
    }

    public long getFiles() {
        return files;
    }

    public void setFiles(final long files) {
        this.files = files;
    }

    public long getClassFiles() {
        return classFiles;
    }

    public void setClassFiles(final long classFiles) {
        this.classFiles = classFiles;
    }

    public long getInaccessibleFiles() {
        return inaccessibleFiles;
    }

    public void setInaccessibleFiles(final long inaccessibleFiles) {
        this.inaccessibleFiles = inaccessibleFiles;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(final long errorCount) {
        this.errorCount = errorCount;
    }
}
