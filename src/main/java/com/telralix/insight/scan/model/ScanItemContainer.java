package com.telralix.insight.scan.model;

import java.util.List;

/**
 * Something that holds scanned items: the scan itself or an archive's item.
 */
public interface ScanItemContainer
{
    List<ScanItem> getItems();

    void addItem(ScanItem item);
}
