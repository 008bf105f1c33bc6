package com.telralix.insight.scan.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request to scan a build project: its dependencies, its own build output and the files nested in it.
 */
public class ProjectScanRequest
{

    /**
     * Shared by the scanner for the whole request; the constructor takes no copy of it.
     */
    private final ScanContext context;

    private final String groupId;

    private final String artifactId;

    private final File projectFile;

    /**
     * Stays null until setBaseDir is called.
     */
    private File baseDir;

    /**
     * Keyed by dependency id in insertion order. A value may be null, and adding the same id again
     * replaces its list.
     */
    private final Map<String, List<String>> dependencies = new LinkedHashMap<String, List<String>>();

    /**
     * Every id here is also a key of dependencies. A later non-direct add of the same id never
     * removes it.
     */
    private final Set<String> directIds = new LinkedHashSet<String>();

    /**
     * Insertion order is kept, and adding the same file again replaces its label.
     */
    private final Map<File, String> rootFiles = new LinkedHashMap<File, String>();

    private final Map<File, String> nestedFiles = new LinkedHashMap<File, String>();

    public ProjectScanRequest( final ScanContext context, final String groupId, final String artifactId,
                               final File projectFile )
    {
        this.context = context;
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.projectFile = projectFile;
    }

    /**
     * Adds a dependency of the project.
     *
     * @param id The id of the dependency.
     * @param direct Whether the project declares it itself.
     * @param ids The ids of the dependencies it brings in, may be {@code null}.
     */
    public ProjectScanRequest addDependency( final String id, final boolean direct, final List<String> ids )
    {
        // Recorded whether or not the id was seen before, so the last call decides the list.
        this.dependencies.put( id, ids );
        if ( direct )
        {
            this.directIds.add( id );
        }
        return this;
    }

    /**
     * Adds a file of the project's own build output, whose items are proprietary.
     *
     * @param file The file or folder.
     * @param label The path recorded for it, {@code null} for its name.
     */
    public ProjectScanRequest addRootFile( final File file, final String label )
    {
        this.rootFiles.put( file, label );
        return this;
    }

    /**
     * Adds a file nested in the project.
     *
     * @param file The file or folder.
     * @param label The path recorded for it, {@code null} for its path below the base folder.
     */
    public ProjectScanRequest addNestedFile( final File file, final String label )
    {
        this.nestedFiles.put( file, label );
        return this;
    }

    public ScanContext getContext()
    {
        return this.context;
    }

    public String getGroupId()
    {
        return this.groupId;
    }

    public String getArtifactId()
    {
        return this.artifactId;
    }

    public File getProjectFile()
    {
        return this.projectFile;
    }

    public File getBaseDir()
    {
        return this.baseDir;
    }

    public ProjectScanRequest setBaseDir( final File baseDir )
    {
        this.baseDir = baseDir;
        return this;
    }

    /**
     * The live map is returned, so changes made through it go into the request.
     */
    public Map<String, List<String>> getDependencies()
    {
        return this.dependencies;
    }

    public Set<String> getDirectIds()
    {
        return this.directIds;
    }

    public Map<File, String> getRootFiles()
    {
        return this.rootFiles;
    }

    public Map<File, String> getNestedFiles()
    {
        return this.nestedFiles;
    }

}
