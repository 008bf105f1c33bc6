/*
 * A serializable node of a dependency tree holding an id, whether it is direct, and the
 * dependencies it brings in. The child list is created on the first addDependency, so a leaf keeps
 * it null; children are added as given, with no check for null or duplicates.
 */
package com.telralix.insight.scan.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dependency of a project, with the dependencies it brings in.
 */
public class Dependency
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String id;

    private Boolean direct;

    private List<Dependency> dependencies;

    public void setId(final String id) {
        this.id = id;
    }

    public void setDirect(final Boolean direct) {
        this.direct = direct;
    }

    public void addDependency(final Dependency dependency) {
        if (dependencies == null) {
            dependencies = new ArrayList<>();
        }
        dependencies.add(dependency);
    }
}
