package com.telralix.insight.scan.model;

import java.io.Serializable;

/**
 * The identity of an artifact: its kind (such as {@code maven}) and its id in that kind.
 */
public class ArtifactId
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String kind;

    private String id;

    public ArtifactId(final String kind, final String id) {
        this.kind = kind;
        this.id = id;
    }
}
