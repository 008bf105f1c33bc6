/*
 * Compiles each comma-separated Ant-style pattern into a regular expression once, at construction,
 * and accept then tests a path against them. A path passes when there are no includes or one
 * include matches the whole path, and no exclude matches. splitList is the shared splitter for
 * comma lists.
 */
package zz;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A path filter of comma-separated Ant-style include and exclude patterns: {@code **} matches any number of folders
 * (including none), {@code *} any characters but {@code /} and {@code ?} one character but {@code /}.
 */
public class PatternFilter
    implements PathFilter
{

    private final List<Pattern> includes;

    private final List<Pattern> excludes;

    private final String name;

    public PatternFilter( final String includes, final String excludes )
    {
        this( includes, excludes, "pattern" );
    }

    public PatternFilter( final String includes, final String excludes, final String name )
    {
        this( compile( includes ), compile( excludes ), name );
    }

    /**
     * Takes ready compiled patterns, so callers can pass raw regular expressions; an empty include
     * list accepts everything not excluded.
     */
    PatternFilter( final List<Pattern> includes, final List<Pattern> excludes, final String name )
    {
        this.includes = includes;
        this.excludes = excludes;
        this.name = name;
    }

    public boolean accept( final String path )
    {
        return ( includes.isEmpty() || matches( includes, path ) ) && !matches( excludes, path );
    }

    public String getName()
    {
        return name;
    }

    /**
     * @param list A comma-separated list, may be {@code null}.
     * @return The trimmed, non-empty elements of the list, never {@code null}.
     */
    public static List<String> splitList( final String list )
    {
        List<String> result = new ArrayList<String>();
        for ( String element : ( list == null ) ? new String[0] : list.split( "," ) )
        {
            // Blank elements are dropped and the rest trimmed, so " a,,b " gives [a, b].
            if ( element.trim().length() > 0 )
            {
                result.add( element.trim() );
            }
        }
        return result;
    }

    private static boolean matches( final List<Pattern> patterns, final String path )
    {
        for ( Pattern pattern : patterns )
        {
            if ( pattern.matcher( path ).matches() )
            {
                return true;
            }
        }
        return false;
    }

    private static List<Pattern> compile( final String patterns )
    {
        List<Pattern> result = new ArrayList<Pattern>();
        for ( String pattern : splitList( patterns ) )
        {
            StringBuilder regex = new StringBuilder();
            for ( int i = 0; i < pattern.length(); i++ )
            {
                char c = pattern.charAt( i );
                if ( pattern.startsWith( "**/", i ) )
                {
                    regex.append( "(?:.*/)?" );
                    i += 2;
                }
                else if ( pattern.startsWith( "/**", i ) && i + 3 == pattern.length() )
                {
                    regex.append( "(?:/.*)?" );
                    i += 2;
                }
                else if ( pattern.startsWith( "**", i ) )
                {
                    regex.append( ".*" );
                    i++;
                }
                else if ( c == '*' || c == '?' )
                {
                    // Single * and ? never cross a '/', so they stay within one path segment.
                    regex.append( ( c == '*' ) ? "[^/]*" : "[^/]" );
                }
                else
                {
                    // Characters other than letters and digits are backslash-escaped, so '.' and
                    // the like match literally.
                    regex.append( Character.isLetterOrDigit( c ) ? "" : "\\" ).append( c );
                }
            }
            // matches() in accept requires the whole path to match, so no anchors are added.
            result.add( Pattern.compile( regex.toString() ) );
        }
        return result;
    }

}
