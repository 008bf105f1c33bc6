package zz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds the {@code proprietaryRegexes} path filter from a comma-separated list of regular expressions.
 */
public final class RegexFilters
{

    private RegexFilters()
    {
    }

    /**
     * @param regexes A comma-separated list of regular expressions, may be {@code null} or empty.
     * @return A filter named {@code proprietaryRegexes} refusing the paths one of the expressions matches as a whole.
     */
    public static PathFilter parse( final String regexes )
    {
        List<Pattern> patterns = new ArrayList<Pattern>();
        for ( String regex : PatternFilter.splitList( regexes ) )
        {
            patterns.add( Pattern.compile( regex ) );
        }
        return new PatternFilter( Collections.<Pattern>emptyList(), patterns, "proprietaryRegexes" );
    }

}
