/*
 * Turns what an ArchiveWalker hands it into scan items, counting folders, archives, files, class
 * files, unreadable files and errors in shared ScanCounters. Folders on disk reuse the same
 * visitor, while each archive gets a copy whose container, item and offset point at the archive's
 * DirectoryScanItem, so its entries are named relative to it. Items go to the context's ScanWriter
 * when there is one, with enter opening and leave closing each archive around its entries, and
 * otherwise into their container. Outside archives the folder and file filters drop paths; inside
 * archives only the name filter applies, hiding a path but keeping its item.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanItemContainer;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;
import zz.FileDigester;
import zz.HashType;
import zz.PathFilter;
import zz.PatternFilter;

/**
 * Records the folders, archives and files that an {@link ArchiveWalker} hands it as items of a scan.
 */
public class FileVisitor
{

    /**
     * Tested against the recorded name, which inside an archive is relative to the archive, to
     * pick the entries readPomProperties reads.
     */
    private static final PathFilter POM_PROPERTIES = new PatternFilter( "META-INF/maven/**/pom.properties", "" );

    final ScanContext context;

    /**
     * Not final because enter retargets a copied visitor to the archive item it opens.
     */
    ScanItemContainer container;

    /**
     * The walker's path for the top file; a path equal to it is never filtered out and is not
     * counted as a folder.
     */
    final String prefix;

    /**
     * When not null, replaces the prefix at the start of names recorded outside archives: prefix
     * "/data/app", label "app" and path "/data/app/lib/x.jar" give "app/lib/x.jar".
     */
    final String label;

    /**
     * When true, every item this visitor describes is marked proprietary, whatever the proprietary
     * filter says.
     */
    final boolean root;

    final ScanCounters counters;

    final FileDigester digester;

    final Anonymizer anonymizer;

    final Logger log;

    final FileScanSettings settings;

    /**
     * The item of the archive this visitor walks, {@code null} outside archives.
     */
    DirectoryScanItem item;

    /**
     * Where the names inside the walked archive begin in the walker's paths.
     */
    int offset;

    public FileVisitor( final ScanContext context, final ScanItemContainer container, final String prefix,
                        final String label, final ScanCounters counters, final FileDigester digester,
                        final Anonymizer anonymizer, final Logger log )
    {
        // Delegates with root false, so only the proprietary filter decides the flag.
        this( context, container, prefix, label, false, counters, digester, anonymizer, log );
    }

    public FileVisitor( final ScanContext context, final ScanItemContainer container, final String prefix,
                        final String label, final boolean root, final ScanCounters counters,
                        final FileDigester digester, final Anonymizer anonymizer, final Logger log )
    {
        this.context = context;
        this.container = container;
        this.prefix = prefix;
        this.label = label;
        this.root = root;
        this.counters = counters;
        this.digester = digester;
        this.anonymizer = anonymizer;
        this.log = log;
        // Read from the scan's configuration, so it must be set before the first visitor is built;
        // copies share this object.
        this.settings = new FileScanSettings( context.getScan().getConfiguration() );
    }

    /**
     * Shares the counters, settings and other collaborators with the source visitor; enter then
     * retargets container, item and offset for an archive.
     */
    public FileVisitor( final FileVisitor visitor )
    {
        this.context = visitor.context;
        this.container = visitor.container;
        this.prefix = visitor.prefix;
        this.label = visitor.label;
        this.root = visitor.root;
        this.counters = visitor.counters;
        this.digester = visitor.digester;
        this.anonymizer = visitor.anonymizer;
        this.log = visitor.log;
        this.settings = visitor.settings;
        this.item = visitor.item;
        this.offset = visitor.offset;
    }

    /**
     * Enters a folder or an archive.
     *
     * @return The visitor for what is inside, {@code null} to skip it.
     */
    public FileVisitor enter( final File file, final String path )
        throws IOException
    {
        // The walker passes TFile instances; any other File here would fail this cast.
        boolean archive = ( (TFile) file ).isArchive();
        // Archives are filtered as files and folders by the folder filter; skipped only applies
        // outside archives.
        if ( skipped( path, archive ? this.settings.fileFilter : this.settings.dirFilter ) )
        {
            return null;
        }
        if ( !archive )
        {
            // The top folder itself is not counted as a folder.
            if ( !path.equals( this.prefix ) )
            {
                this.counters.directories.incrementAndGet();
            }
            // Returning this tells the walker no archive was opened, so it does not call leave.
            return this;
        }

        this.counters.archives.incrementAndGet();
        DirectoryScanItem archiveItem = new DirectoryScanItem();
        // TArchiveDetector.NULL makes the archive a plain file here, so its size and hashes come
        // from the archive bytes, not its mounted contents.
        describe( archiveItem, new TFile( file.getParentFile(), file.getName(), TArchiveDetector.NULL ), path,
                  this.settings.archiveFilter );
        // An archive that TrueZIP could not mount is not a directory; it is recorded with an error
        // and its contents are skipped.
        if ( !file.isDirectory() )
        {
            error( archiveItem, file, "Cannot open archive" );
            record( archiveItem );
            return null;
        }

        // With a writer, the item is opened now and its entries stream into it until leave closes
        // it; without one it joins its container now and fills up later.
        ScanWriter writer = this.context.getWriter();
        if ( writer == null )
        {
            this.container.addItem( archiveItem );
        }
        else
        {
            writer.openDirectoryScanItem( archiveItem, file );
        }
        FileVisitor visitor = new FileVisitor( this );
        visitor.container = archiveItem;
        visitor.item = archiveItem;
        // The archive's path and its '/' are cut from entry paths: an archive at "lib/a.jar" gives
        // 10, so "lib/a.jar/META-INF/x" is recorded as "META-INF/x".
        visitor.offset = path.length() + 1;
        return visitor;
    }

    /**
     * Ends the archive this visitor was returned for by {@link #enter(File, String)}.
     */
    void leave( final File file )
        throws IOException
    {
        // Closes what enter opened with openDirectoryScanItem; without a writer the item is
        // already in its container.
        if ( this.context.getWriter() != null )
        {
            this.context.getWriter().closeDirectoryScanItem( file );
        }
    }

    public void visit( final File file, final String path )
        throws IOException
    {
        if ( skipped( path, this.settings.fileFilter ) )
        {
            return;
        }
        // Files are counted before the readability check, so an unreadable file adds to both files
        // and inaccessibleFiles.
        this.counters.files.incrementAndGet();
        if ( file.getName().endsWith( ".class" ) )
        {
            this.counters.classFiles.incrementAndGet();
        }
        if ( !file.canRead() )
        {
            this.counters.inaccessibleFiles.incrementAndGet();
            return;
        }
        // Entries inside archives are counted but recorded only when resourceDetails is on.
        if ( this.item != null && !this.settings.resourceDetails )
        {
            return;
        }

        ScanItem scanItem = new ScanItem();
        String name = describe( scanItem, file, path, this.settings.resourceFilter );
        // Only an exact file name of "requirements.txt" gets this content type.
        if ( "requirements.txt".equals( file.getName() ) )
        {
            scanItem.setContentType( ItemContentType.PYTHON_REQUIREMENTS );
        }
        // The pattern is tested against the recorded name, so the same rule works inside and
        // outside archives.
        if ( this.settings.pomProperties && POM_PROPERTIES.accept( name ) )
        {
            readPomProperties( scanItem, file );
        }
        record( scanItem );
    }

    /**
     * Tells whether a folder or file on disk below the top is left out by the filter.
     */
    private boolean skipped( final String path, final PathFilter filter )
    {
        // Inside archives nothing is skipped, and the top path never is.
        return this.item == null && !path.equals( this.prefix ) && !filter.accept( path );
    }

    /**
     * Fills in what is known of a file without looking inside it.
     *
     * @return The path recorded for the file, before the name filter.
     */
    private String describe( final ScanItem scanItem, final File file, final String path, final PathFilter nameFilter )
    {
        String name;
        if ( this.item != null )
        {
            // Inside an archive the name is the path past the archive's own, as set by offset in
            // enter.
            name = path.substring( this.offset );
        }
        else
        {
            name = ( this.label != null ) ? this.label + path.substring( this.prefix.length() ) : path;
        }
        // Inside an archive a name the filter rejects is withheld: the item gets the filter's name
        // as its reason and is still recorded.
        if ( this.item != null && !nameFilter.accept( name ) )
        {
            scanItem.setNoPathReason( nameFilter.getName() );
        }
        else
        {
            scanItem.setPath( name );
        }
        // Set only to TRUE, never FALSE, so a non-proprietary item leaves the flag null.
        if ( this.root || !this.settings.proprietaryFilter.accept( name ) )
        {
            scanItem.setProprietary( Boolean.TRUE );
        }
        if ( this.settings.fileSizes )
        {
            scanItem.setSize( file.length() );
        }
        scanItem.setLastModified( file.lastModified() );
        if ( this.settings.nameHashes )
        {
            scanItem.setNameSha1( FileDigester.hash( file.getName() ) );
        }
        // With no hash types the file is never opened.
        if ( this.settings.hashTypes.isEmpty() )
        {
            return name;
        }
        // TFileInputStream reads entries inside archives too; a read failure marks the item as an
        // error, but it is still returned and recorded.
        try ( InputStream in = new TFileInputStream( file ) )
        {
            for ( Map.Entry<HashType, String[]> hashes : this.digester.digest( in, file.getName(),
                                                                                this.settings.hashTypes ).entrySet() )
            {
                scanItem.setHash( hashes.getKey(), hashes.getValue() );
            }
        }
        catch ( IOException e )
        {
            error( scanItem, file, e.getMessage() );
        }
        return name;
    }

    private void readPomProperties( final ScanItem scanItem, final File file )
    {
        Properties pom = new Properties();
        try ( InputStream in = new TFileInputStream( file ) )
        {
            pom.load( in );
        }
        catch ( IOException e )
        {
            error( scanItem, file, e.getMessage() );
            return;
        }
        // All three properties are needed; if any is missing the item gets no kind or id.
        String groupId = pom.getProperty( "groupId" );
        String artifactId = pom.getProperty( "artifactId" );
        String version = pom.getProperty( "version" );
        if ( groupId != null && artifactId != null && version != null )
        {
            // For example "org.example:lib:1.0".
            String id = groupId + ':' + artifactId + ':' + version;
            scanItem.setKind( "maven" );
            scanItem.setId( this.settings.anonymizeArtifactIds ? this.anonymizer.anonymize( id ) : id );
        }
    }

    private void error( final ScanItem scanItem, final File file, final String message )
    {
        // Logs the file and message, adds one to the error count and flags the item; the caller
        // decides whether to go on.
        this.log.warn( "{}: {}", file, message );
        this.counters.errors.incrementAndGet();
        scanItem.setHasError( Boolean.TRUE );
    }

    private void record( final ScanItem scanItem )
        throws IOException
    {
        // Same choice as in enter: stream to the writer when there is one, otherwise add to the
        // current container.
        ScanWriter writer = this.context.getWriter();
        if ( writer == null )
        {
            this.container.addItem( scanItem );
        }
        else
        {
            writer.writeScanItem( scanItem );
        }
    }

}
