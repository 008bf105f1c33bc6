/*
 * A ScanItem that also holds the items found inside it. The list is created on the first addItem,
 * so an empty archive keeps it null.
 */
package com.telralix.insight.scan.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An archive found by a scan, holding the items found inside it.
 */
public class DirectoryScanItem
    extends ScanItem
    implements ScanItemContainer
{
    private static final long serialVersionUID = 1L;

    private List<ScanItem> items;

    @Override
    public List<ScanItem> getItems() {
        if (items == null) {
            // Callers get an empty list instead of null, which cannot be added to.
            return Collections.emptyList();
        }
        return items;
    }

    @Override
    public void addItem(final ScanItem item) {
        if (item == null) {
            // Null items are dropped without error.
            return;
        }
        if (items == null) {
            items = new ArrayList<>();
        }
        items.add(item);
    }
}
