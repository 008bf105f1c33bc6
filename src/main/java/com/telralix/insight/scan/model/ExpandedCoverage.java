package com.telralix.insight.scan.model;

import java.io.Serializable;

/**
 * The version of the expanded coverage a scan asks for.
 */
public class ExpandedCoverage
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String version;

    public ExpandedCoverage(final String version) {
        this.version = version;
    }
}
