/*
 * Walks a file tree depth first through TrueZIP, where archives look like folders, handing plain
 * files to FileVisitor.visit and folders and archives to FileVisitor.enter, which returns the
 * visitor for their contents. Children are walked in name order, except in a container image
 * archive, where the layer folders its manifest.json lists are moved to the front, top layer
 * first, and the visitor is wrapped in a WhiteoutVisitor. Depth and symbolic-link limits come from
 * the visitor's settings, and the public walk unmounts the file systems under the start file even
 * when the walk throws.
 */
package com.telralix.insight.scan.file;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import de.schlichtherle.truezip.file.TVFS;

/**
 * Walks a file, a folder or an archive, with the folders and archives nested in it, and hands what it finds to a
 * {@link FileVisitor}.
 */
public class ArchiveWalker
{

    /**
     * Finds the first "Layers" array in the manifest text and captures everything between its
     * brackets.
     */
    private static final Pattern LAYERS = Pattern.compile( "\"Layers\"\\s*:\\s*\\[([^\\]]*)\\]" );

    /**
     * Captures the text of each double-quoted string, without the quotes.
     */
    private static final Pattern STRING = Pattern.compile( "\"([^\"]*)\"" );

    /**
     * Sorting by name gives a visit order that does not depend on the order listFiles returns.
     */
    private static final Comparator<TFile> BY_NAME = new Comparator<TFile>()
    {
        @Override
        public int compare( final TFile file1, final TFile file2 )
        {
            return file1.getName().compareTo( file2.getName() );
        }
    };

    /**
     * Walks a file, whose path is the visitor's prefix.
     */
    public void walk( final TFile file, final FileVisitor visitor )
        throws IOException
    {
        try
        {
            // Starts at depth 0 with no links followed, using the prefix as the path of the top
            // file.
            walk( file, visitor.prefix, visitor, 0, 0 );
        }
        finally
        {
            TVFS.umount( file );
        }
    }

    private void walk( final TFile file, final String path, final FileVisitor visitor, final int depth, int links )
        throws IOException
    {
        // Only symbolic links raise the count, and it is passed down by value, so it counts links
        // on the current chain alone; with maxSymlinkDepth 2, a third nested link gives links 3
        // and is skipped.
        if ( Files.isSymbolicLink( Paths.get( file.getPath() ) ) && ++links > visitor.settings.maxSymlinkDepth )
        {
            return;
        }
        // An archive that could not be mounted is not a directory either, but isArchive still
        // sends it on to enter, which records it with an error.
        if ( !file.isDirectory() && !file.isArchive() )
        {
            visitor.visit( file, path );
            return;
        }

        // A null visitor means the folder or archive is filtered out or unreadable; its contents
        // are not walked and leave is not called.
        FileVisitor inner = visitor.enter( file, path );
        if ( inner == null )
        {
            return;
        }
        // At maxDepth the folder is still entered but its children are not listed; a folder that
        // cannot be listed also yields null and is handled the same way.
        TFile[] files = ( depth < visitor.settings.maxDepth ) ? file.listFiles() : null;
        if ( files != null )
        {
            List<TFile> children = new ArrayList<TFile>( Arrays.asList( files ) );
            Collections.sort( children, BY_NAME );
            TFile manifest = new TFile( file, "manifest.json" );
            if ( file.isArchive() && manifest.isFile() )
            {
                /*
                 * A docker image: its layers are walked top layer first so that files a later layer deletes or
                 * replaces are left out.
                 */
                inner = new WhiteoutVisitor( inner );
                // readLayers returns the bottom layer first, so moving each in turn to index 0
                // leaves the top layer first: layers "a/layer.tar", "b/layer.tar" give the order
                // b, a, then the rest by name.
                for ( String layer : readLayers( manifest ) )
                {
                    // The folder is the part before the first '/', so "abc/layer.tar" gives "abc".
                    String folder = layer.split( "/" )[0];
                    for ( TFile child : children )
                    {
                        if ( child.getName().equals( folder ) )
                        {
                            // The break right after changing the list is needed, since continuing
                            // the for-each loop over a modified ArrayList would throw
                            // ConcurrentModificationException.
                            children.remove( child );
                            children.add( 0, child );
                            break;
                        }
                    }
                }
            }
            for ( TFile child : children )
            {
                // Children of the top get their bare names when its path is empty, otherwise the
                // parent path joined with '/'.
                String childPath = path.isEmpty() ? child.getName() : path + '/' + child.getName();
                walk( child, childPath, inner, depth + 1, links );
            }
        }
        // For a plain folder enter returns the caller itself, so the items match; only an
        // archive's visitor carries a new item that leave must close.
        if ( inner.item != visitor.item )
        {
            inner.leave( file );
        }
    }

    /**
     * @return The layers a docker image's manifest lists, bottom layer first.
     */
    private List<String> readLayers( final TFile manifest )
        throws IOException
    {
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // The whole manifest is read into memory before it is matched.
        TFile.cp( new TFileInputStream( manifest ), json );
        List<String> layers = new ArrayList<String>();
        // Only the first "Layers" array found is used; a manifest without one gives an empty list,
        // and the children keep their name order.
        Matcher list = LAYERS.matcher( new String( json.toByteArray(), StandardCharsets.UTF_8 ) );
        if ( list.find() )
        {
            Matcher layer = STRING.matcher( list.group( 1 ) );
            while ( layer.find() )
            {
                layers.add( layer.group( 1 ) );
            }
        }
        return layers;
    }

}
