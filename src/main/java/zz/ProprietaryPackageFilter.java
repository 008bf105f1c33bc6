package zz;

import java.util.ArrayList;
import java.util.List;

/**
 * A path filter refusing resources inside proprietary Java packages (and their subpackages) and the paths another
 * proprietary filter refuses.
 */
public class ProprietaryPackageFilter
    implements PathFilter
{

    private final String name;

    private final List<String> prefixes = new ArrayList<String>();

    private final PathFilter proprietaryFilter;

    /**
     * @param name The name of this filter.
     * @param packages The proprietary Java packages, e.g. {@code com.acme}.
     * @param proprietaryFilter Another filter whose refused paths are refused too.
     */
    public ProprietaryPackageFilter( final String name, final List<String> packages,
                                     final PathFilter proprietaryFilter )
    {
        this.name = name;
        for ( String pkg : packages )
        {
            prefixes.add( pkg.replace( '.', '/' ) + '/' );
        }
        this.proprietaryFilter = proprietaryFilter;
    }

    public boolean accept( final String path )
    {
        for ( String prefix : prefixes )
        {
            if ( path.startsWith( prefix ) )
            {
                return false;
            }
        }
        return proprietaryFilter.accept( path );
    }

    public String getName()
    {
        return name;
    }

}
