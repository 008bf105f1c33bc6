package com.telralix.insight.scan.file;

import java.io.File;

/**
 * Util methods for file paths.
 */
final class PathUtils
{

    private PathUtils()
    {
        // empty
    }

    /**
     * Returns the path of a file below a base folder.
     *
     * @return The path with {@code /} separators, {@code ""} for the base folder itself, {@code null} when either is
     *         {@code null} or the file is not below the base folder.
     */
    static String relativize( final File file, final File baseDir )
    {
        if ( file == null || baseDir == null )
        {
            return null;
        }
        String path = file.getAbsoluteFile().toPath().normalize().toString();
        String base = baseDir.getAbsoluteFile().toPath().normalize().toString();
        if ( path.equals( base ) )
        {
            return "";
        }
        if ( !base.endsWith( File.separator ) )
        {
            base += File.separator;
        }
        if ( !path.startsWith( base ) )
        {
            return null;
        }
        return path.substring( base.length() ).replace( File.separatorChar, '/' );
    }

}
