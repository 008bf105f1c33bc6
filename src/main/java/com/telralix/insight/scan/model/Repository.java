/*
 * A serializable record of the repository a scan covers: its manager, id, name, format and proxy
 * URL. Each setter stores its value as given, with no checks, and each field stays null until set.
 */
package com.telralix.insight.scan.model;

import java.io.Serializable;

/**
 * The repository whose contents a scan covers.
 */
public class Repository
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String manager;

    private String id;

    private String name;

    private String format;

    private String proxyUrl;

    public void setManager(final String manager) {
        this.manager = manager;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    public void setProxyUrl(final String proxyUrl) {
        this.proxyUrl = proxyUrl;
    }
}
