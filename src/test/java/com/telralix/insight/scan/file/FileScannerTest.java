/*
 * Checks that FileScanner walks a temporary project tree, opens archives nested inside archives,
 * and records items, hashes, ids, summary counts and errors, either in the Scan itself or streamed
 * through a ScanWriter. setUp builds the tree with TrueZIP, so a path segment such as lib.jar
 * becomes a real archive. The scan helpers turn key=value strings into a ScanConfiguration, run
 * the scanner and return the filled Scan. items flattens the result into a sorted map keyed by
 * path, with "!/" marking each archive boundary, so a test can compare the whole key set as one
 * string.
 */
package com.telralix.insight.scan.file;

import static com.telralix.insight.scan.model.io.ScanWriterTest.read;
import static com.telralix.insight.scan.model.io.ScanWriterTest.xpath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.model.ItemContentType;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanItemContainer;
import com.telralix.insight.scan.model.ScanSummary;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TVFS;
import zz.ArchiveDetectors;
import zz.FileDigester;

public class FileScannerTest
{

    /**
     * Path of Maven pom.properties inside a jar; the scanner is expected to give this entry kind
     * "maven" and an id built from its groupId, artifactId and version.
     */
    private static final String POM = "META-INF/maven/g/a/pom.properties";

    /**
     * write passes this detector to every TFile, so the .jar, .war, .tar and .tgz segments of
     * fixture paths are created as archives rather than plain folders, as the expected "!/" keys
     * require.
     */
    private static final TArchiveDetector DETECTOR =
        ArchiveDetectors.create( new HashMap<ArchiveDetectors.Type, String>(), new TreeSet<String>() );

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so fixtures and written scan
     * files never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new test instance per test method, so the simulated exception set in
     * countsErrorsAndGoesOn reaches no other test.
     */
    private final FileScanner scanner = new FileScanner( new FileDigester(), new Anonymizer() );

    /**
     * Root of the fixture tree; the default scan uses it as the base directory, so item paths come
     * out relative, such as "readme.txt".
     */
    private File dir;

    @Before
    public void setUp()
        throws IOException
    {
        this.dir = tmp.newFolder( "project" );
        write( "readme.txt", "hello\n" );
        // The default scan lists nothing under .git, and honoursSettings hides it explicitly with
        // dirExcludes.
        write( ".git/config", "x" );
        write( "sub/requirements.txt", "requests==2.0\n" );
        // lib.jar holds a class and a pom.properties; app.war nests a second lib.jar under
        // WEB-INF/lib, which gives an archive inside an archive.
        write( "lib.jar/A.class", "a" );
        write( "lib.jar/" + POM, "groupId=g\nartifactId=a\nversion=1\n" );
        write( "app.war/WEB-INF/lib/lib.jar/B.class", "b" );
        // An uncompressed tar and a gzipped one, so both tar variants get opened.
        write( "data.tar/a.txt", "a" );
        write( "data.tgz/b.txt", "b" );
    }

    /**
     * Writes one file whose path may cross archive boundaries; mkdirs on the parent sets up the
     * enclosing archives and directories first.
     */
    private void write( final String path, final String content )
        throws IOException
    {
        TFile file = new TFile( this.dir, path, DETECTOR );
        file.getParentFile().mkdirs();
        OutputStream out = new TFileOutputStream( file );
        out.write( content.getBytes( StandardCharsets.UTF_8 ) );
        out.close();
        // Commits and unmounts all archives TrueZIP has mounted, so each fixture archive is fully
        // on disk before the next write or the scan reads it.
        TVFS.umount();
    }

    /**
     * The configuration built here replaces whatever the request's Scan already had, and the
     * result is read back from that same Scan object.
     */
    private Scan scan( final FileScanRequest request, final String... settings )
    {
        Properties properties = new Properties();
        for ( String setting : settings )
        {
            properties.setProperty( setting.split( "=" )[0], setting.split( "=" )[1] );
        }
        request.getContext().getScan().setConfiguration( new ScanConfiguration( properties ) );
        this.scanner.scan( request );
        return request.getContext().getScan();
    }

    private Scan scan( final String... settings )
    {
        // Scans the whole fixture folder and makes it the base directory, so keys are relative to
        // it.
        return scan( new FileScanRequest( new ScanContext( new Scan() ), Collections.singletonList( this.dir ) )
            .setBaseDir( this.dir ), settings );
    }

    /**
     * @return The items by path, those inside archives after the archive's path and {@code !/}.
     */
    private static TreeMap<String, ScanItem> items( final ScanItemContainer container, final String prefix,
                                                final TreeMap<String, ScanItem> items )
    {
        for ( ScanItem item : container.getItems() )
        {
            // An item with no path is keyed by "?" plus its no-path reason; with
            // archiveNames=false the lib.jar nested in app.war becomes "app.war!/?all".
            String path = prefix + ( item.getPath() != null ? item.getPath() : "?" + item.getNoPathReason() );
            items.put( path, item );
            if ( item instanceof ScanItemContainer )
            {
                // Entries of an archive get their parent's key plus "!/", e.g. "lib.jar!/A.class";
                // the TreeMap sorts keys, so the expected strings do not depend on scan order.
                items( (ScanItemContainer) item, path + "!/", items );
            }
        }
        return items;
    }

    private static TreeMap<String, ScanItem> items( final Scan scan )
    {
        // The Scan is itself the root container, and its top-level items get no prefix.
        return items( scan, "", new TreeMap<String, ScanItem>() );
    }

    private static void assertSummary( final Scan scan, final long... counts )
    {
        ScanSummary summary = scan.getSummary();
        // Compares the six counts in the order archives, directories, files, class files,
        // inaccessible files, errors, all as one string so a failure shows every count at once.
        assertEquals( Arrays.toString( counts ),
                      Arrays.toString( new long[] { summary.getArchives(), summary.getDirectories(),
                          summary.getFiles(), summary.getClassFiles(), summary.getInaccessibleFiles(),
                          summary.getErrorCount() } ) );
    }

    @Test
    public void scansFoldersAndNestedArchives()
    {
        // No settings gives an empty Properties object, so every scanner default applies.
        Scan scan = scan();

        Map<String, ScanItem> items = items( scan );
        // Plain folders produce no keys of their own and only appear in their files' paths
        // (sub/requirements.txt); archives appear both as keys and as prefixes.
        assertEquals( "[app.war, app.war!/WEB-INF/lib/lib.jar, app.war!/WEB-INF/lib/lib.jar!/B.class, data.tar, "
            + "data.tar!/a.txt, data.tgz, data.tgz!/b.txt, lib.jar, lib.jar!/A.class, lib.jar!/" + POM
            + ", readme.txt, sub/requirements.txt]", items.keySet().toString() );
        ScanItem readme = items.get( "readme.txt" );
        // Fixed expected hashes of the file content and of its name.
        assertEquals( "f572d396fae9206628714fb2ce00f72e94f2258f", readme.getSha1() );
        assertEquals( "451685e9efac4a6dc1fee73ec53ffb6b2c4c38b5", readme.getNameSha1() );
        // "hello\n" is five letters plus a newline, so 6 bytes.
        assertEquals( Long.valueOf( 6 ), readme.getSize() );
        assertEquals( "maven", items.get( "lib.jar!/" + POM ).getKind() );
        // Anonymization is on by default: the id is the anonymized form of "g:a:1" taken from the
        // pom.properties values.
        assertEquals( new Anonymizer().anonymize( "g:a:1" ), items.get( "lib.jar!/" + POM ).getId() );
        assertEquals( ItemContentType.PYTHON_REQUIREMENTS, items.get( "sub/requirements.txt" ).getContentType() );
        // Archives 5 are lib.jar, app.war, the lib.jar inside app.war, data.tar and data.tgz;
        // files 7 are the seven fixture leaves, of which A.class and B.class are the 2 class
        // files.
        assertSummary( scan, 5, 7, 7, 2, 0, 0 );
    }

    @Test
    public void honoursSettings()
        throws IOException
    {
        // fileExcludes drops data.tar, dirExcludes drops .git and sub, and the remaining switches
        // turn off sizes, content and name hashes, id anonymization and archive names.
        Scan scan = scan( "fileExcludes=**/*.tar", "dirExcludes=**/.*,sub", "fileSizes=false", "hashFiles=false",
                          "nameHashes=false", "anonymizeArtifactIds=false", "archiveNames=false" );

        Map<String, ScanItem> items = items( scan );
        // Only the lib.jar nested in app.war loses its name ("?all"); the top-level archives keep
        // their paths, and its B.class is still listed below it.
        assertEquals( "[app.war, app.war!/?all, app.war!/?all!/B.class, data.tgz, data.tgz!/b.txt, lib.jar, "
            + "lib.jar!/A.class, lib.jar!/" + POM + ", readme.txt]", items.keySet().toString() );
        ScanItem readme = items.get( "readme.txt" );
        assertNull( readme.getSha1() );
        assertNull( readme.getNameSha1() );
        assertNull( readme.getSize() );
        // With anonymizeArtifactIds=false the id stays as the raw "g:a:1".
        assertEquals( "g:a:1", items.get( "lib.jar!/" + POM ).getId() );

        // No base directory here; lib.jar is given only a label and app.war only an explicit path,
        // and the keys show each one used as the item's path.
        FileScanRequest request = new FileScanRequest( new ScanContext( new Scan() ) )
            .add( new File( this.dir, "lib.jar" ), null, "label.jar" )
            .add( new File( this.dir, "app.war" ), "custom/app.war", null );
        // maxDepth=1 lists only the two archives, yet the summary still counts 1 file and 1 class
        // file, so counts are not limited to listed items.
        scan = scan( request, "maxDepth=1", "resourceDetails=false" );
        assertEquals( "[custom/app.war, label.jar]", items( scan ).keySet().toString() );
        assertSummary( scan, 2, 2, 1, 1, 0, 0 );

        // A relative "." target resolves against the link's own folder, so sub/loop points back to
        // sub and forms a cycle.
        File loop = new File( this.dir, "sub/loop" );
        Files.createSymbolicLink( loop.toPath(), new File( "." ).toPath() );
        request = new FileScanRequest( new ScanContext( new Scan() ), Collections.singletonList( loop.getParentFile() ) );
        // maxSymlinkDepth=1 follows the loop once, so requirements.txt shows up a second time
        // through sub/loop and the walk stops there instead of recursing without end.
        assertEquals( "[sub/loop/requirements.txt, sub/requirements.txt]",
                      items( scan( request, "maxSymlinkDepth=1" ) ).keySet().toString() );
    }

    @Test
    public void streamsItemsToWriter()
        throws Exception
    {
        File file = tmp.newFile( "scan.xml.gz" );
        ScanWriter writer = new ScanWriter( file, LoggerFactory.getLogger( getClass() ) );
        Scan scan = new Scan();
        // The order matters: openScan before scanning, then writeSummary, closeScan and close,
        // after which the gzipped file can be read back.
        writer.openScan( scan );
        scan( new FileScanRequest( new ScanContext( scan, writer ), Collections.singletonList( this.dir ) )
            .setBaseDir( this.dir ) );
        writer.writeSummary( scan.getSummary() );
        writer.closeScan();
        writer.close();

        // Items handed to a writer are streamed out and not kept in the in-memory Scan.
        assertTrue( scan.getItems().isEmpty() );
        Document doc = read( file );
        // Archives become nested dir elements whose paths are relative to their parent archive,
        // not to the base directory.
        assertEquals( "1", xpath( doc, "count(/scan/dir[@path='app.war']/dir[@path='WEB-INF/lib/lib.jar']"
            + "/item[@path='B.class'])" ) );
        // 12 is the same item count as the twelve keys in scansFoldersAndNestedArchives.
        assertEquals( "12", xpath( doc, "count(//item|//dir)" ) );
        assertEquals( "5", xpath( doc, "/scan/summary/archives" ) );
    }

    @Test
    public void scansProject()
        throws Exception
    {
        File classFile = new File( this.dir, "target/classes/com/acme/C.class" );
        classFile.getParentFile().mkdirs();
        // Copies this test's own compiled class under com/acme, so the scanner sees a real class
        // file in the project's output folder.
        Files.copy( getClass().getResourceAsStream( "FileScannerTest.class" ), classFile.toPath() );
        File file = tmp.newFile( "scan.xml.gz" );
        ScanWriter writer = new ScanWriter( file, LoggerFactory.getLogger( getClass() ) );
        Scan scan = new Scan();
        // The helper scan method is not used here, so the hash switches go straight into the
        // Scan's default configuration.
        scan.getConfiguration().getProperties().setProperty( "hashJavaTypes", "true" );
        scan.getConfiguration().getProperties().setProperty( "hashJavaTypeMembers", "true" );
        writer.openScan( scan );
        // Group "g", artifact "a", and a pom.xml path that is never created; g:x:1 is a direct
        // dependency that pulls in g:y:1, which is also listed as not direct.
        ProjectScanRequest request =
            new ProjectScanRequest( new ScanContext( scan, writer ), "g", "a", new File( this.dir, "pom.xml" ) )
                .setBaseDir( this.dir )
                .addDependency( "g:x:1", true, Arrays.asList( "g:y:1" ) )
                .addDependency( "g:y:1", false, null )
                .addRootFile( new File( this.dir, "target/classes" ), "classes" )
                .addNestedFile( new File( this.dir, "lib.jar" ), null );
        this.scanner.scan( request );
        writer.closeScan();
        writer.close();

        Document doc = read( file );
        assertEquals( "a", xpath( doc, "/scan/project[@path='pom.xml']/artifactId" ) );
        // Joins three values into one string: g:x:1 is direct, its child dep is g:y:1, and g:y:1
        // itself is not direct.
        assertEquals( "true g:y:1 false", xpath( doc, "//dep[@id='g:x:1']/@direct" ) + ' '
            + xpath( doc, "//dep[@id='g:x:1']/dep/@id" ) + ' ' + xpath( doc, "//dep[@id='g:y:1']/@direct" ) );
        String classItem = "/scan/project/item[@path='classes/com/acme/C.class']";
        // The class under the "classes" root file is expected to be marked proprietary, while the
        // nested lib.jar below is expected to carry no proprietary flag.
        assertEquals( "true", xpath( doc, classItem + "/@proprietary" ) );
        // Counts every attribute whose name starts with sha1 once both hashJavaTypes and
        // hashJavaTypeMembers are on.
        assertEquals( "13", xpath( doc, "count(" + classItem + "/@*[starts-with(name(), 'sha1')])" ) );
        // The 2 items directly in lib.jar are A.class and the pom.properties entry, since folders
        // inside an archive are flattened into paths.
        assertEquals( "2", xpath( doc, "count(/scan/project/dir[@path='lib.jar'][not(@proprietary)]/item)" ) );
    }

    @Test
    public void leavesOutWhatDockerLayersDeleteOrReplace()
        throws IOException
    {
        // The manifest lists b1 before a2, against alphabetical order, so the later layer a2 wins
        // over b1 only if the scanner follows the manifest order.
        write( "image.tar/manifest.json", "[{\"Config\":\"c.json\",\"Layers\":[\"b1/layer.tar\",\"a2/layer.tar\"]}]" );
        write( "image.tar/b1/layer.tar/etc/deleted", "old" );
        write( "image.tar/b1/layer.tar/etc/replaced", "old" );
        write( "image.tar/b1/layer.tar/etc/kept", "old" );
        // ".wh." entries in the later layer delete etc/deleted and the whole opt/gone folder from
        // the earlier one.
        write( "image.tar/a2/layer.tar/etc/.wh.deleted", "" );
        write( "image.tar/a2/layer.tar/etc/replaced", "new" );
        write( "image.tar/b1/layer.tar/opt/gone/file", "old" );
        write( "image.tar/a2/layer.tar/opt/.wh.gone", "" );

        TreeMap<String, ScanItem> items = items( scan() );
        // The earlier layer's replaced, deleted and opt/gone files and the whiteout markers are
        // all missing; tailMap and headMap limit the check to keys from "image.tar" up to but not
        // including "lib.jar".
        assertEquals( "[image.tar, image.tar!/a2/layer.tar, image.tar!/a2/layer.tar!/etc/replaced, "
            + "image.tar!/b1/layer.tar, image.tar!/b1/layer.tar!/etc/kept, image.tar!/manifest.json]",
                      items.tailMap( "image.tar" ).headMap( "lib.jar" ).keySet().toString() );
    }

    @Test
    public void countsErrorsAndGoesOn()
        throws IOException
    {
        // TArchiveDetector.NULL writes corrupt.jar as a plain one-byte entry inside app.war, so
        // the scanner later fails when it tries to open it as a jar.
        OutputStream out = new TFileOutputStream(
            new TFile( new TFile( this.dir, "app.war", DETECTOR ), "corrupt.jar", TArchiveDetector.NULL ) );
        out.write( 1 );
        out.close();
        TVFS.umount();
        // A dangling symlink whose target does not exist.
        Files.createSymbolicLink( new File( this.dir, "dangling.txt" ).toPath(), new File( "missing" ).toPath() );

        Scan scan = scan();
        // The failing archive is still listed, flagged with hasError.
        assertEquals( Boolean.TRUE, items( scan ).get( "app.war!/corrupt.jar" ).getHasError() );
        // 13 is the twelve fixture items plus corrupt.jar; the dangling link adds no key.
        assertEquals( 13, items( scan ).size() );
        // Archives rise to 6 because corrupt.jar counts, and both the inaccessible-file count and
        // the error count become 1 while the scan goes on.
        assertSummary( scan, 6, 7, 8, 2, 1, 1 );

        this.scanner.setSimulateExceptionForTests( new IOException( "simulated" ) );
        // A failure of the whole scan is recorded as one error with all other counts zero, and
        // scan still returns normally instead of throwing.
        assertSummary( scan(), 0, 0, 0, 0, 0, 1 );
    }

    @Test
    public void opensConfiguredArchiveTypes()
        throws IOException
    {
        Properties properties = new Properties();
        // With no properties set, the default types come back sorted.
        assertEquals( "[ear, jar, tar, tar.bz2, tar.gz, tbz2, tgz, war, zip]",
                      this.scanner.getSupportedArchiveTypes( new ScanConfiguration( properties ) ).toString() );
        properties.setProperty( "zip", "zip,nupkg,7z" );
        // The "zip" property adds nupkg to the list, while 7z does not appear.
        assertEquals( "[ear, jar, nupkg, tar, tar.bz2, tar.gz, tbz2, tgz, war, zip]",
                      this.scanner.getSupportedArchiveTypes( new ScanConfiguration( properties ) ).toString() );

        File jar = new File( this.dir, "lib.jar" );
        // 1000 zero bytes followed by the jar's bytes, saved as setup.exe, so the zip content only
        // starts after a foreign prefix.
        byte[] selfExtracting = new byte[1000 + (int) jar.length()];
        System.arraycopy( Files.readAllBytes( jar.toPath() ), 0, selfExtracting, 1000, (int) jar.length() );
        Files.write( new File( this.dir, "setup.exe" ).toPath(), selfExtracting );
        jar.renameTo( new File( this.dir, "lib.nupkg" ) );
        // Both the renamed nupkg and the prefixed exe are expected to be opened, with A.class
        // found inside each.
        Map<String, ScanItem> items = items( scan( "zip=zip,nupkg" ) );
        assertTrue( items.containsKey( "lib.nupkg!/A.class" ) );
        assertTrue( items.containsKey( "setup.exe!/A.class" ) );
    }

    @Test
    public void relativizesBelowBaseOnly()
    {
        File base = new File( "base" );
        assertEquals( "a/b.txt", PathUtils.relativize( new File( base, "a/b.txt" ), base ) );
        assertEquals( "", PathUtils.relativize( base, base ) );
        assertNull( PathUtils.relativize( new File( "other/b.txt" ), base ) );
        // "basement" starts with the characters "base" but is not below it, so matching goes by
        // whole path segments.
        assertNull( PathUtils.relativize( new File( "basement" ), base ) );
        // A null file or a null base gives null rather than an exception.
        assertNull( PathUtils.relativize( null, base ) );
        assertNull( PathUtils.relativize( base, null ) );
    }

}
