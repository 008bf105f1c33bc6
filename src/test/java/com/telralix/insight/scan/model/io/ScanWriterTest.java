/*
 * Checks that ScanWriter writes a gzipped XML scan with configuration, nested items, hashes,
 * repository, coverage and summary; that it rejects calls made out of order; and that
 * ScanConfiguration getters fall back to defaults. read and xpath are public static helpers that
 * FileScannerTest also uses to inspect written files.
 */
package com.telralix.insight.scan.model.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ExpandedCoverage;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import zz.HashType;

public class ScanWriterTest
{
    private static final Logger log = LoggerFactory.getLogger(ScanWriterTest.class);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads back a written scan file: gunzips and parses it.
     */
    public static Document read(final File file) throws Exception {
        // The file must be gzipped, or GZIPInputStream throws; try-with-resources closes both
        // streams once parsing ends.
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    /**
     * Evaluates an XPath expression on a scan file.
     */
    public static String xpath(final Document doc, final String expression) throws Exception {
        // Returns the string value of the result, so counts come back as text such as "12" and a
        // missing node gives "".
        return XPathFactory.newInstance().newXPath().evaluate(expression, doc);
    }

    @Test
    public void writesWholeScan() throws Exception {
        Properties properties = new Properties();
        // proprietaryPackages is later expected as "true" instead of "com.acme", so the package
        // list itself does not reach the file; the empty regex setting comes out as "".
        properties.setProperty("proprietaryPackages", "com.acme");
        properties.setProperty("proprietaryRegexes", "");
        properties.setProperty("maxDepth", "3");
        Scan scan = new Scan();
        scan.setConfiguration(new ScanConfiguration(properties));
        DirectoryScanItem archive = new DirectoryScanItem();
        archive.setPath("lib.jar");
        ScanItem entry = new ScanItem();
        entry.setPath("A.class");
        entry.setSize(12L);
        // The CONTENT hash becomes the sha1 attribute and the two FIELD hashes become sha1Fields,
        // joined as "f1,f2".
        entry.setHash(HashType.CONTENT, new String[] {"aa"});
        entry.setHash(HashType.FIELD, new String[] {"f1", "f2"});
        archive.addItem(entry);
        scan.addItem(archive);
        Repository repository = new Repository();
        repository.setId("central");
        scan.setRepository(repository);
        scan.setExpandedCoverage(new ExpandedCoverage("2"));
        scan.getSummary().setFiles(7);

        File file = tmp.newFile("scan.xml.gz");
        // writeWholeScan is the only call made before the file is read back, so it must leave a
        // complete, closed gzip file.
        new ScanWriter(file, log).writeWholeScan(scan);

        Document doc = read(file);
        // The scan element carries the format version written by ScanWriter.
        assertEquals("2.19", xpath(doc, "/scan/@version"));
        assertEquals("true", xpath(doc, "//property[@name='proprietaryPackages']/@value"));
        assertEquals("", xpath(doc, "//property[@name='proprietaryRegexes']/@value"));
        assertEquals("3", xpath(doc, "//property[@name='maxDepth']/@value"));
        assertEquals("12", xpath(doc, "/scan/dir[@path='lib.jar']/item[@path='A.class']/@size"));
        assertEquals("aa", xpath(doc, "//item/@sha1"));
        assertEquals("f1,f2", xpath(doc, "//item/@sha1Fields"));
        assertEquals("central", xpath(doc, "/scan/repository/@id"));
        assertEquals("2", xpath(doc, "/scan/expandedCoverage/@version"));
        assertEquals("7", xpath(doc, "/scan/summary/files"));
    }

    @Test
    public void refusesMisuse() throws Exception {
        ScanWriter writer = new ScanWriter(tmp.newFile("scan.xml.gz"), log);
        // A second openScan on the same writer fails with "already open".
        writer.openScan(new Scan());
        try {
            writer.openScan(new Scan());
            fail("scan opened twice");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("already open"));
        }
        try {
            // Closing a directory while none is open fails.
            writer.closeDirectoryScanItem(new File("a.jar"));
            fail("closed a directory that is not open");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("none were open"));
        }
        // Open directories form a stack: once a.jar is open, closing b.jar fails because only the
        // directory on top may be closed.
        writer.openDirectoryScanItem(new DirectoryScanItem(), new File("a.jar"));
        try {
            writer.closeDirectoryScanItem(new File("b.jar"));
            fail("closed a directory that is not on top");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("isn't on top"));
        }
        writer.close();
    }

    @Test
    public void configurationFallsBackToDefaults() {
        Properties properties = new Properties();
        properties.setProperty("maxDepth", "deep");
        properties.setProperty("maxSymlinkDepth", "2");
        properties.setProperty("fileSizes", "false");
        ScanConfiguration configuration = new ScanConfiguration(properties);
        // "deep" is not a number, so getInteger returns the given default 7, just as it does for a
        // missing key.
        assertEquals(7, configuration.getInteger(7, "maxDepth"));
        assertEquals(2, configuration.getInteger(7, "maxSymlinkDepth"));
        assertEquals(7, configuration.getInteger(7, "missing"));
        assertEquals(false, configuration.getBoolean(true, "fileSizes"));
        assertEquals(true, configuration.getBoolean(true, "missing"));
        // Each getter takes the default first and the key second, and returns the default when the
        // key is absent.
        assertEquals("x", configuration.getString("x", "missing"));
    }
}
