/*
 * Holds one scan's result: a format version string, the repository, configuration, summary,
 * expanded coverage and the scanned items, and can be Java-serialized. Configuration and summary
 * are created on first access, so those getters never return null. Repository and expanded
 * coverage stay null until set. Items are stored only once the first one is added.
 */
package com.telralix.insight.scan.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Scan
    implements ScanItemContainer,
               Serializable
{
    private static final long serialVersionUID = 9000345559488066082L;

    /**
     * Each new instance starts at "2.19"; XStreamFactory writes this field as the version
     * attribute of the scan element.
     */
    private String version = "2.19";

    private Repository repository;

    private ScanSummary summary;

    private ScanConfiguration configuration;

    private ExpandedCoverage expandedCoverage;

    /**
     * Stays null until the first non-null item is added.
     */
    private List<ScanItem> items;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Repository getRepository() {
        return this.repository;
    }

    public void setRepository(final Repository repository) {
        this.repository = repository;
    }

    public ScanConfiguration getConfiguration() {
        if (configuration == null) {
            configuration = new ScanConfiguration();
        }
        return configuration;
    }

    public void setConfiguration(final ScanConfiguration configuration) {
        this.configuration = configuration;
    }

    public ScanSummary getSummary() {
        if (summary == null) {
            summary = new ScanSummary();
        }
        return summary;
    }

    public void setSummary(final ScanSummary summary) {
        this.summary = summary;
    }

    @Override
    public List<ScanItem> getItems() {
        // Returns an immutable empty list when nothing was added, so callers must add through
        // addItem rather than through the returned list.
        if (items == null) {
            return Collections.emptyList();
        }
        return items;
    }

    @Override
    public void addItem(final ScanItem item) {
        // Null items are silently dropped, so the list never holds null.
        if (item == null) {
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }

    public ExpandedCoverage getExpandedCoverage() {
        return expandedCoverage;
    }

    public void setExpandedCoverage(final ExpandedCoverage expandedCoverage) {
        this.expandedCoverage = expandedCoverage;
    }
}
