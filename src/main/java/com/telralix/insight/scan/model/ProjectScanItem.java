/*
 * A DirectoryScanItem for a build project, adding its group id, artifact id and direct
 * dependencies. The dependency list is created on the first addDependency, so a project without
 * any keeps it null.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A build project, with its dependencies and the items of its files.
 */
public class ProjectScanItem
    extends DirectoryScanItem
{
    private static final long serialVersionUID = 1L;

    private String groupId;

    private String artifactId;

    private List<Dependency> dependencies;

    public ProjectScanItem(final String groupId, final String artifactId) {
        this.groupId = groupId;
        this.artifactId = artifactId;
    }

    public void addDependency(final Dependency dependency) {
        if (dependencies == null) {
            dependencies = new ArrayList<>();
        }
        dependencies.add(dependency);
    }
}
