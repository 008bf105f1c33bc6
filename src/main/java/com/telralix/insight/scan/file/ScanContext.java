package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.io.ScanWriter;

/**
 * The scan being made and, optionally, the writer that its items stream to as they are found.
 */
public class ScanContext
{

    private final Scan scan;

    private final ScanWriter writer;

    public ScanContext( final Scan scan )
    {
        this( scan, null );
    }

    public ScanContext( final Scan scan, final ScanWriter writer )
    {
        this.scan = scan;
        this.writer = writer;
    }

    public Scan getScan()
    {
        return this.scan;
    }

    /**
     * @return The writer items are written to as they are found, {@code null} when they go into their containers.
     */
    public ScanWriter getWriter()
    {
        return this.writer;
    }

}
