/*
 * Holds the list of files to scan, plus an optional base directory and target container, for
 * FileScanner's plain scan to walk. Each file can carry its own path prefix and label. Entries are
 * added through chained calls that each return the request, and the scanner reads them in
 * insertion order through getEntries.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ScanItemContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FileScanRequest
{

    /**
     * One file to scan. A null prefix makes FileScanner derive one from the base directory, and
     * the label is passed to the visitor as it is.
     */
    static class Entry
    {
        final File file;

        final String prefix;

        final String label;

        public Entry( File file )
        {
            this.file = file;
            this.label = null;
            this.prefix = null;
        }

        public Entry( File file, String prefix, String label )
        {
            this.file = file;
            this.prefix = prefix;
            this.label = label;
        }
    }

    /**
     * When null, getContainer resolves to the context's scan at the moment it is called.
     */
    private ScanItemContainer container;

    private List<Entry> entries = new ArrayList<Entry>();

    private File baseDir;

    private ScanContext context;

    /**
     * Dereferences context at once, so a null context fails here. Files are added afterwards
     * through add or addAll.
     */
    public FileScanRequest( final ScanContext context )
    {
        this( context, context.getScan(), null );
    }

    public FileScanRequest( final ScanContext context, final Collection<? extends File> files )
    {
        this( context, context.getScan(), files );
    }

    /**
     * A null files collection adds nothing.
     */
    public FileScanRequest( final ScanContext context, final ScanItemContainer container,
                            final Collection<? extends File> files )
    {
        this.context = context;
        this.container = container;
        addAll( files );
    }

    /**
     * Returns the live list rather than a copy, so the scanner sees every entry added before scan
     * runs.
     */
    List<Entry> getEntries()
    {
        return this.entries;
    }

    /**
     * Unlike addAll, this keeps the given prefix and label. A null realPrefix still falls back to
     * the derived prefix in FileScanner.
     */
    public FileScanRequest add( final File file, final String realPrefix, final String label )
    {
        this.entries.add( new Entry( file, realPrefix, label ) );
        return this;
    }

    public FileScanRequest addAll( final File... files )
    {
        return addAll( Arrays.asList( files ) );
    }

    /**
     * Duplicates are kept, so a file added twice is walked twice.
     */
    public FileScanRequest addAll( final Collection<? extends File> files )
    {
        if ( files != null )
        {
            for ( File file : files )
            {
                this.entries.add( new Entry( file ) );
            }
        }
        return this;
    }

    public File getBaseDir()
    {
        return this.baseDir;
    }

    public FileScanRequest setBaseDir( final File baseDir )
    {
        this.baseDir = baseDir;
        return this;
    }

    public ScanItemContainer getContainer()
    {
        return ( this.container != null ) ? this.container : this.context.getScan();
    }

    public FileScanRequest setContainer( final ScanItemContainer container )
    {
        this.container = container;
        return this;
    }

    public ScanContext getContext()
    {
        return this.context;
    }

}
