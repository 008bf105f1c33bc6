package com.telralix.insight.scan.file;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance is shared by all layers. The first layer visited decides for each path.
 */
public class WhiteoutVisitor
    extends FileVisitor
{

    /**
     * The files that have already been seen by this visitor, identified by their path without whiteout prefix.
     */
    private Set<File> seen;

    /**
     * The paths that a whiteout file has deleted, together with everything below them.
     */
    private Set<File> whitedOut;

    public WhiteoutVisitor( final FileVisitor visitor )
    {
        super( visitor );
        this.seen = new HashSet<File>();
        this.whitedOut = new HashSet<File>();
    }

    @Override public FileVisitor enter( final File file, final String path )
        throws IOException
    {
        FileVisitor visitor = super.enter( file, path );
        if ( visitor != null )
        {
            visitor = new LayerArchiveVisitor( this, visitor );
        }
        return visitor;
    }

    /**
     * Returns true only for a path to process, and records it as seen. Whiteout entries themselves
     * are never accepted. A whiteout ".wh.foo" in "a" marks "a/foo". After that, "a/foo" is
     * rejected as seen and "a/foo/bar" as lying below a whiteout.
     */
    public boolean accept( final String path )
    {
        boolean whiteout = Whiteouts.isWhiteout( path );

        File file = resolve( path, whiteout );

        if ( this.seen.contains( file ) )
        {
            /*
             * Only the first occurrence of a path counts; later duplicates are ignored, including their whiteout
             * indicators.
             */
            return false;
        }
        // Only ancestors are checked here. The path itself is covered by the seen check above.
        for ( File parent = file.getParentFile(); parent != null; parent = parent.getParentFile() )
        {
            if ( this.whitedOut.contains( parent ) )
            {
                return false;
            }
        }

        this.seen.add( file );
        if ( whiteout )
        {
            this.whitedOut.add( file );
        }

        return !whiteout;
    }

    private File resolve( final String path, final boolean whiteout )
    {
        File file = new File( path );
        if ( whiteout )
        {
            file = stripWhiteoutPrefix( file );
        }
        return file;
    }

    private File stripWhiteoutPrefix( File file )
    {
        // Drops the ".wh." name prefix, so "etc/.wh.passwd" becomes "etc/passwd". A top-level name
        // has a null parent and stays a bare name.
        return new File( file.getParentFile(), file.getName().substring( ".wh.".length() ) );
    }

}
