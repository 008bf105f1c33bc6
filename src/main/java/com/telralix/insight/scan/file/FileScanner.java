/*
 * Walks requested files and archives with ArchiveWalker and FileVisitor, counting results in a
 * fresh ScanCounters per call and adding them to the scan summary when the call ends. The plain
 * request walks each entry into the request's container. The project request first builds a
 * ProjectScanItem with a dependency tree and registers it, either in the scan or through the
 * context's writer. It then walks root files and nested files into that item. The archive detector
 * is rebuilt on each call from per-type extension settings. Any exception ends the rest of that
 * call, is logged and counts as one error.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zz.ArchiveDetectors;
import zz.FileDigester;
import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.FsScheme;

@Named
public class FileScanner
{

    private final Logger log;

    private final Anonymizer anonymizer;

    private final FileDigester digester;

    @Inject
    public FileScanner( final FileDigester digester, final Anonymizer anonymizer )
    {
        this( digester, anonymizer, LoggerFactory.getLogger( FileScanner.class ) );
    }

    /**
     * Lets callers supply a logger; the injected constructor uses this class's slf4j logger.
     */
    public FileScanner( final FileDigester digester, final Anonymizer anonymizer, Logger log )
    {
        this.digester = digester;
        this.anonymizer = anonymizer;
        this.log = log;
    }

    public void scan( final FileScanRequest request )
    {
        // The summary always comes from the context's scan, even when the request targets another
        // container.
        Scan scan = request.getContext().getScan();

        ScanCounters counters = new ScanCounters();
        try
        {
            // The preset exception is thrown inside the try, so it takes the same logging and
            // error-count path as a real failure.
            if ( this.simulateExceptionForTests != null )
            {
                throw this.simulateExceptionForTests;
            }

            // One walker serves every entry here, whereas the project scan creates a new walker
            // per file.
            final ArchiveWalker walker = new ArchiveWalker();

            TArchiveDetector archiveDetector = getArchiveDetector( scan.getConfiguration() );
            log.debug( "Using archive detector {}", archiveDetector );

            for ( FileScanRequest.Entry entry : request.getEntries() )
            {
                File file = entry.file.getAbsoluteFile();

                // An explicit prefix wins. Otherwise, with no base directory, /data/lib/a.jar gets
                // the prefix a.jar through getPrefix.
                String prefix = ( entry.prefix == null ) ? getPrefix( file, request.getBaseDir() ) : entry.prefix;

                // The false flag separates these visitors from the project root-file visitors,
                // which pass true.
                FileVisitor visitor =
                    new FileVisitor( request.getContext(), request.getContainer(), prefix, entry.label, false,
                                     counters, digester, anonymizer, log );
                // TFile with the archive detector lets the walker descend into recognised archives
                // as if they were directories.
                walker.walk( new TFile( file, archiveDetector ), visitor );
            }
        }
        catch ( Exception e )
        {
            log.error( e.getMessage() );
            log.error( "Error details:", e );
            // A failure aborts all remaining entries of the request and counts as one error.
            counters.errors.incrementAndGet();
        }

        // This runs outside the try, so counts gathered before a failure are still added.
        updateSummary( scan.getSummary(), counters );
    }

    public void scan( final ProjectScanRequest projectRequest )
    {
        Scan scan = projectRequest.getContext().getScan();

        ScanCounters counters = new ScanCounters();
        try
        {
            if ( this.simulateExceptionForTests != null )
            {
                throw this.simulateExceptionForTests;
            }

            TArchiveDetector archiveDetector = getArchiveDetector( scan.getConfiguration() );
            log.debug( "Using archive detector {}", archiveDetector );

            ScanWriter writer = projectRequest.getContext().getWriter();

            ProjectScanItem project =
                new ProjectScanItem( projectRequest.getGroupId(), projectRequest.getArtifactId() );
            // When relativizing gives null, this falls back to the bare file name. A null project
            // file leaves the path null.
            String projectPath = PathUtils.relativize( projectRequest.getProjectFile(), projectRequest.getBaseDir() );
            if ( projectPath == null && projectRequest.getProjectFile() != null )
            {
                projectPath = projectRequest.getProjectFile().getName();
            }
            project.setPath( projectPath );

            // Each id becomes a node whose direct flag depends on membership in getDirectIds. Its
            // listed transitive ids become one level of child nodes that carry only an id.
            for ( Map.Entry<String, List<String>> dependencies : projectRequest.getDependencies().entrySet() )
            {
                String id = dependencies.getKey();
                boolean direct = projectRequest.getDirectIds().contains( id );
                Dependency dependency = new Dependency();
                dependency.setId( id );
                dependency.setDirect( direct );

                List<String> transitiveIds = dependencies.getValue();
                if ( transitiveIds != null && !transitiveIds.isEmpty() )
                {
                    for ( String transitiveId : transitiveIds )
                    {
                        Dependency transitive = new Dependency();
                        transitive.setId( transitiveId );
                        dependency.addDependency( transitive );
                    }
                }

                project.addDependency( dependency );
            }

            // With a writer, the item is opened here and closed after both walks, so all file
            // visits happen between the open and close calls.
            if ( writer == null )
            {
                scan.addItem( project );
            }
            else
            {
                writer.openProjectScanItem( project, projectRequest.getProjectFile() );
            }

            for ( Map.Entry<File, String> rootFile : projectRequest.getRootFiles().entrySet() )
            {
                File file = rootFile.getKey();
                String label = rootFile.getValue();
                // Root files use their own name as prefix and pass true. Nested files below use
                // the base-relative prefix and the shorter constructor.
                FileVisitor visitor =
                    new FileVisitor( projectRequest.getContext(), project, file.getName(), label, true, counters,
                                     digester, anonymizer, log );
                new ArchiveWalker().walk( new TFile( file, archiveDetector ), visitor );
            }

            for ( Map.Entry<File, String> nestedFile : projectRequest.getNestedFiles().entrySet() )
            {
                File file = nestedFile.getKey();
                String prefix = getPrefix( file, projectRequest.getBaseDir() );
                FileVisitor visitor =
                    new FileVisitor( projectRequest.getContext(), project, prefix, nestedFile.getValue(), counters,
                                     digester, anonymizer, log );
                new ArchiveWalker().walk( new TFile( file, archiveDetector ), visitor );
            }

            if ( writer != null )
            {
                writer.closeProjectScanItem( projectRequest.getProjectFile() );
            }
        }
        catch ( Exception e )
        {
            log.error( e.getMessage() );
            log.error( "Error details:", e );
            counters.errors.incrementAndGet();
        }

        updateSummary( scan.getSummary(), counters );
    }

    /**
     * Adds this call's counts to the running totals, so several scan calls on one scan accumulate.
     */
    private void updateSummary( final ScanSummary summary, final ScanCounters counters )
    {
        summary.setArchives( summary.getArchives() + counters.archives.get() );
        summary.setDirectories( summary.getDirectories() + counters.directories.get() );
        summary.setFiles( summary.getFiles() + counters.files.get() );
        summary.setClassFiles( summary.getClassFiles() + counters.classFiles.get() );
        summary.setInaccessibleFiles( summary.getInaccessibleFiles() + counters.inaccessibleFiles.get() );
        summary.setErrorCount( summary.getErrorCount() + counters.errors.get() );
    }

    /**
     * Each archive type reads a setting named after its lowercase enum name, null when unset.
     * Extensions that ArchiveDetectors.create puts into the sorted set are logged together in one
     * warning.
     */
    private TArchiveDetector getArchiveDetector( final ScanConfiguration configuration )
    {
        Map<ArchiveDetectors.Type, String> extensions =
            new HashMap<ArchiveDetectors.Type, String>();
        for ( ArchiveDetectors.Type type : ArchiveDetectors.Type.values() )
        {
            extensions.put( type, configuration.getString( null, type.name().toLowerCase( Locale.ENGLISH ) ) );
        }
        Set<String> invalidExtensions = new TreeSet<String>();
        TArchiveDetector detector = ArchiveDetectors.create( extensions, invalidExtensions );
        if ( !invalidExtensions.isEmpty() )
        {
            log.warn( "Ignored invalid file extensions {}", invalidExtensions );
        }
        return detector;
    }

    /**
     * Returns the file path that should be used as prefix for processing the specified archive.
     *
     * @param archive The archive being processed, may be {@code null}.
     * @param baseDir The base directory being scanned, may be {@code null} but should be passed for the best results.
     * @return The file path used as prefix, {@code null} only if the archive is {@code null}.
     */
    static String getPrefix( final File archive, final File baseDir )
    {
        if ( archive == null )
        {
            return null;
        }
        // A null result from relativize, or a missing baseDir, both fall through to the bare name.
        // For example, x.jar for /base/lib/x.jar.
        String prefix = ( baseDir != null ) ? PathUtils.relativize( archive, baseDir ) : null;
        if ( prefix == null )
        {
            prefix = archive.getName();
        }
        return prefix;
    }

    /**
     * Returns the detector's scheme names in sorted order, minus file and exe.
     */
    public Set<String> getSupportedArchiveTypes( final ScanConfiguration configuration )
    {
        TArchiveDetector archiveDetector = getArchiveDetector( configuration );
        Set<String> typeNames = new TreeSet<String>();
        for ( Map.Entry<FsScheme, ?> type : archiveDetector.get().entrySet() )
        {
            typeNames.add( type.getKey().toString() );
        }
        typeNames.remove( "file" );
        typeNames.remove( "exe" );
        return typeNames;
    }

    /**
     * Stays null unless set. When set, both scan methods fail with this exception before walking
     * anything.
     */
    private Exception simulateExceptionForTests = null;

    public void setSimulateExceptionForTests( final Exception e )
    {
        this.simulateExceptionForTests = e;
    }

}
