package com.telralix.insight.scan.file;

/**
 * Util methods for the whiteout files that mark a file as deleted in a container image layer.
 */
final class Whiteouts
{

    private Whiteouts()
    {
        // empty
    }

    static boolean isWhiteout( final String path )
    {
        return path.substring( path.lastIndexOf( '/' ) + 1 ).startsWith( ".wh." );
    }

}
