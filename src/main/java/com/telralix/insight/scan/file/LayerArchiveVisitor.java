/*
 * Visits the contents of an archive that WhiteoutVisitor entered. Entering a directory item whose
 * path ends in layer.tar switches to LayerEntryVisitor, so that layer's entries are filtered
 * through the shared WhiteoutVisitor.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.DirectoryScanItem;

import java.io.File;
import java.io.IOException;

public class LayerArchiveVisitor
    extends FileVisitor
{

    private final WhiteoutVisitor whiteouts;

    public LayerArchiveVisitor( final WhiteoutVisitor whiteouts, final FileVisitor visitor )
    {
        super( visitor );
        this.whiteouts = whiteouts;
    }

    @Override public FileVisitor enter( final File file, final String path )
        throws IOException
    {
        FileVisitor visitor = super.enter( file, path );
        // The entered visitor's offset is passed on so the layer's entry paths can be cut to their
        // part below the layer.
        if ( visitor != null && visitor.item instanceof DirectoryScanItem && path.endsWith( "layer.tar" ) )
        {
            visitor = new LayerEntryVisitor( this.whiteouts, visitor, visitor.offset );
        }
        return visitor;
    }

}
