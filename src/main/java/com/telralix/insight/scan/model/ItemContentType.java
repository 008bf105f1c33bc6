package com.telralix.insight.scan.model;

/**
 * The content type of a scanned item.
 */
public enum ItemContentType
{
    /** A Python "pip" dependency definition file. */
    PYTHON_REQUIREMENTS,
}
