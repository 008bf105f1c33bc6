/*
 * Filters the entries of one layer through a WhiteoutVisitor shared by all layers. Files and
 * nested archives whose layer-relative path is whited out or already seen are dropped. Each
 * accepted nested archive gets a rewrapped child visitor, so the same filter and offset apply at
 * every depth below the layer.
 */
package com.telralix.insight.scan.file;

import java.io.File;
import java.io.IOException;

import de.schlichtherle.truezip.file.TFile;

public class LayerEntryVisitor
    extends FileVisitor
{

    private final WhiteoutVisitor whiteouts;

    private final int offset;

    public LayerEntryVisitor( final WhiteoutVisitor whiteouts, final FileVisitor visitor, final int offset )
    {
        super( visitor );
        this.whiteouts = whiteouts;
        this.offset = offset;
    }

    @Override
    public FileVisitor enter( final File file, final String path )
        throws IOException
    {
        if ( ( (TFile) file ).isArchive() && !accept( path ) )
        {
            /*
             * Skip archives that are whited out or already seen in another layer.
             */
            return null;
        }

        FileVisitor visitor = super.enter( file, path );
        if ( visitor != null )
        {
            // Rewrapping keeps the layer's original offset rather than the child's, so deeper
            // paths are still cut relative to the layer root.
            visitor = new LayerEntryVisitor( this.whiteouts, visitor, this.offset );
        }
        return visitor;
    }

    /**
     * Only paths the shared filter accepts reach the parent's visit.
     */
    @Override
    public void visit( final File file, final String name )
        throws IOException
    {
        if ( !accept( name ) )
        {
            return;
        }
        super.visit( file, name );
    }

    /**
     * Drops the first offset characters before the lookup. WhiteoutVisitor.accept records the path
     * as seen, so a second call for the same path returns false. For this reason enter checks only
     * archives and visit checks only files.
     */
    private boolean accept( final String path )
    {
        return this.whiteouts.accept( path.substring( this.offset ) );
    }

}
