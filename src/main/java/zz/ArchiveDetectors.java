package zz;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.fs.FsDriver;
import de.schlichtherle.truezip.fs.FsScheme;
import de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver;
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.fs.file.FileDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

/**
 * Builds the TrueZIP archive detector of the archive kinds the scanner opens, with configurable file extensions.
 */
public final class ArchiveDetectors
{

    /**
     * The archive kinds the scanner opens, each with its TrueZIP driver and default file extensions.
     */
    public enum Type
    {
        JAR( "jar|war|ear", new JarDriver( IOPoolLocator.SINGLETON ) ),
        ZIP( "zip", new ZipDriver( IOPoolLocator.SINGLETON ) ),
        TAR( "tar", new TarDriver( IOPoolLocator.SINGLETON ) ),
        TGZ( "tgz|tar.gz", new TarGZipDriver( IOPoolLocator.SINGLETON ) ),
        TBZ2( "tbz2|tar.bz2", new TarBZip2Driver( IOPoolLocator.SINGLETON ) ),
        EXE( "exe", new ReadOnlySfxDriver( IOPoolLocator.SINGLETON ) );

        private final List<String> extensions;

        private final FsDriver driver;

        Type( final String extensions, final FsDriver driver )
        {
            this.extensions = Arrays.asList( extensions.split( "\\|" ) );
            this.driver = driver;
        }
    }

    private ArchiveDetectors()
    {
    }

    /**
     * @param extensions The configured comma-separated extensions per type; a non-null value replaces the defaults.
     * @param invalidExtensions Receives the extensions that cannot be used as a TrueZIP scheme, which are left out.
     * @return The detector, whose drivers are those of the extensions plus the {@code file} driver.
     */
    public static TArchiveDetector create( final Map<Type, String> extensions, final Set<String> invalidExtensions )
    {
        final Map<FsScheme, FsDriver> drivers = new HashMap<FsScheme, FsDriver>();
        for ( Type type : Type.values() )
        {
            String configured = ( extensions != null ) ? extensions.get( type ) : null;
            for ( String extension : ( configured != null ) ? PatternFilter.splitList( configured ) : type.extensions )
            {
                try
                {
                    drivers.put( new FsScheme( extension.toLowerCase( Locale.ENGLISH ) ), type.driver );
                }
                catch ( URISyntaxException e )
                {
                    invalidExtensions.add( extension );
                }
            }
        }
        drivers.put( FsScheme.create( "file" ), new FileDriver() );
        final Map<FsScheme, FsDriver> unmodifiable = Collections.unmodifiableMap( drivers );
        return new TArchiveDetector( () -> unmodifiable, (String) null );
    }

}
