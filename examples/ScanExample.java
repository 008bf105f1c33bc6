/*
 * Builds a scan from command-line settings, walks the given folder or file with a FileScanner,
 * then writes the finished scan with a ScanWriter and prints its summary counts. The configuration
 * is set on the Scan before the request is built, because each FileVisitor reads its settings from
 * it when constructed. The context is given no writer, so nothing streams during the walk and the
 * whole scan is written once the walk has ended.
 */
import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.file.FileScanRequest;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.file.ScanContext;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;
import com.telralix.insight.scan.model.io.ScanWriter;

import java.io.File;
import java.util.Collections;
import java.util.Properties;

import org.slf4j.LoggerFactory;

import zz.FileDigester;

/**
 * Scans a folder or file and writes the scan as gzipped XML.
 * Arguments: the folder or file to scan, the output file, then optional key=value scan settings.
 */
public class ScanExample
{

    public static void main( final String[] args )
        throws Exception
    {
        Properties settings = new Properties();
        // Arguments from index 2 on are settings, each split at its first '=' only, so "a=b=c"
        // gives key "a" and value "b=c".
        for ( int i = 2; i < args.length; i++ )
        {
            String[] setting = args[i].split( "=", 2 );
            settings.setProperty( setting[0], setting[1] );
        }
        Scan scan = new Scan();
        scan.setConfiguration( new ScanConfiguration( settings ) );

        // Made absolute so that getParentFile() below returns a folder even for a bare name such
        // as "x.jar", whose relative File has no parent.
        File file = new File( args[0] ).getAbsoluteFile();
        // The base folder is the scanned folder itself, or the parent folder when a single file is
        // scanned.
        FileScanRequest request =
            new FileScanRequest( new ScanContext( scan ), Collections.singletonList( file ) )
                .setBaseDir( file.isDirectory() ? file : file.getParentFile() );
        new FileScanner( new FileDigester(), new Anonymizer() ).scan( request );
        new ScanWriter( new File( args[1] ), LoggerFactory.getLogger( ScanExample.class ) ).writeWholeScan( scan );

        ScanSummary summary = scan.getSummary();
        System.out.println( "archives: " + summary.getArchives() + ", directories: " + summary.getDirectories()
            + ", files: " + summary.getFiles() + ", class files: " + summary.getClassFiles()
            + ", inaccessible files: " + summary.getInaccessibleFiles() + ", errors: " + summary.getErrorCount() );
    }

}
