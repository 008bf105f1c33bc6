/*
 * Writes a scan as gzip-compressed UTF-8 XML, either in one call through writeWholeScan or piece
 * by piece through the open, write and close methods. The scan, dir and project elements are
 * started by serializing the whole object with XStream and keeping only its opening tag. Their
 * children are written separately, and each element is ended with a literal end tag. A stack of
 * open directories makes each close match the most recently opened dir or project, and its depth
 * sets the indentation. The scanOpen flag rejects opening a second scan or closing when none is
 * open.
 */
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ExpandedCoverage;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanSummary;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

public class ScanWriter
    implements Closeable
{
    /**
     * Written in place of any non-empty masked configuration value; Boolean.TRUE.toString() gives
     * the string "true".
     */
    public static final String PROPERTY_MASKED = Boolean.TRUE.toString();

    /**
     * Names of configuration properties whose values are replaced by PROPERTY_MASKED before
     * writing.
     */
    private static final Set<String> maskedConfigProperties = new HashSet<>();

    static {
        maskedConfigProperties.add("proprietaryPackages");
        maskedConfigProperties.add("proprietaryRegexes");
    }

    private final Writer writer;

    private final XStream xstream;

    /**
     * Directories of the currently open dir and project elements, with the innermost on top; its
     * size is the indentation depth.
     */
    private Stack<File> dirStack;

    private boolean scanOpen;

    private final Logger logger;

    /**
     * Creates any missing parent directories, then layers a 32768-byte buffer, gzip compression
     * and a UTF-8 encoder over the file. close must be called for the gzip stream to be finished.
     */
    public ScanWriter(final File file, Logger logger) throws IOException {
        this.dirStack = new Stack<>();
        this.scanOpen = false;
        xstream = XStreamFactory.newInstance();
        this.logger = logger;
        file.getAbsoluteFile().getParentFile().mkdirs();

        writer = new OutputStreamWriter(
            new GZIPOutputStream(
                new BufferedOutputStream(
                    new FileOutputStream(file),
                    32768)),
            StandardCharsets.UTF_8);
        initializeXStream(xstream);
    }

    /**
     * Writes to a caller-supplied writer, with no file creation and no compression.
     */
    ScanWriter(final Writer writer, Logger logger) {
        this.dirStack = new Stack<>();
        this.scanOpen = false;
        xstream = XStreamFactory.newInstance();
        this.logger = logger;
        this.writer = writer;
        initializeXStream(xstream);
    }

    /**
     * Hook for subclasses to adjust XStream; it runs from the constructor, so subclass fields are
     * not yet initialized when it is called.
     */
    protected void initializeXStream(final XStream xstream) {
    }

    /**
     * Everything is nested inside the scan element in this order: masked configuration, items,
     * repository, expanded coverage, summary. The writer is closed even when a write fails, so the
     * instance cannot be reused afterwards.
     */
    public void writeWholeScan(final Scan scan) throws IOException {
        logger.debug("Writing whole scan to stream and closing when complete");
        try {
            openScan(scan);
            writeConfiguration(scan.getConfiguration());
            for (final ScanItem scanItem : scan.getItems()) {
                writeScanItem(scanItem);
            }
            writeRepository(scan.getRepository());
            writeExpandedCoverage(scan.getExpandedCoverage());
            writeSummary(scan.getSummary());
            closeScan();
        } finally {
            close();
        }
    }

    /**
     * Cuts the opening tag out of the fully serialized scan by ending at the first quote followed
     * by '>'; for example '<scan version="2.19">' plus children yields '<scan version="2.19">' and
     * a newline. An empty element such as '<scan/>' has its '/>' turned into '>'. Null means
     * neither pattern was found.
     */
    private String getOpenScanTag(final String string) {
        int i = string.indexOf("\">");
        if (i > -1) {
            return string.substring(0, i + "\">".length()) + "\n";
        }
        i = string.indexOf("/>");
        if (i > -1) {
            return string.substring(0, i) + ">\n";
        }
        return null;
    }

    /**
     * Keeps everything before the last '</', which is the element minus its own closing tag,
     * including any children already serialized. For an element with no children, such as '<dir
     * path="a"/>', the '/>' becomes '>', giving '<dir path="a">' and a newline.
     */
    private String getOpenDirectoryItemTag(final String string) {
        int i = string.lastIndexOf("</");
        if (i > -1) {
            return string.substring(0, i) + "\n";
        }
        i = string.lastIndexOf("/>");
        if (i > -1) {
            return string.substring(0, i) + ">\n";
        }
        return null;
    }

    public void openScan(final Scan scan) throws IOException {
        logger.debug("Opening scan tag");
        // Only one scan element may be open at a time on this writer.
        if (scanOpen) {
            throw new IOException("Scan already open, cannot open a new one");
        }
        scanOpen = true;
        // The whole scan, items included, is serialized to a string only to extract its opening
        // tag; the items themselves are not written here.
        final String openScanTag = xstream.toXML(scan);
        final String openTag = getOpenScanTag(openScanTag);
        if (openTag == null || openTag.isEmpty()) {
            throw new IOException("XML Parse Error: Unable to retrieve open tag for scan.\n" + openScanTag + "\n");
        }
        writer.write(openTag);
    }

    public void closeScan() throws IOException {
        logger.debug("Closing scan tag");
        if (!scanOpen) {
            throw new IOException("Scan not open, cannot close it");
        }
        // The literal end tag must match the "scan" alias set in XStreamFactory.
        writer.write("</scan>\n");
        scanOpen = false;
    }

    public void openDirectoryScanItem(final DirectoryScanItem item, final File dir) throws IOException {
        logger.debug("Opening directory " + dir);
        final String openDirScanItemTag = xstream.toXML(item);
        final String openTag = getOpenDirectoryItemTag(openDirScanItemTag);
        if (openTag == null || openTag.isEmpty()) {
            throw new IOException("XML Parse Error: Unable to retrieve open tag for directory.\n" + openDirScanItemTag + "\n");
        }
        // Indents before pushing, so the opening tag has the same depth as the closing tag, which
        // is indented after popping.
        indent();
        writer.write(openTag);
        dirStack.push(dir);
    }

    public void closeDirectoryScanItem(final File dir) throws IOException {
        logger.debug("Closing directory " + dir);
        if (dirStack.isEmpty()) {
            throw new IOException("Tried to close a directory item when none were open");
        }
        // The given directory must equal the innermost open one by equals; on a mismatch the
        // method throws and the stack is left unchanged.
        if (eq(dirStack.peek(), dir)) {
            dirStack.pop();
            indent();
            writer.write("</dir>\n");
            return;
        }
        throw new IOException("Tried to close a directory that isn't on top of stack, " + dir);
    }

    /**
     * Works like openDirectoryScanItem; projects and directories share the one stack, so they can
     * nest inside each other.
     */
    public void openProjectScanItem(final ProjectScanItem item, final File dir) throws IOException {
        logger.debug("Opening project " + dir);
        final String openDirScanItemTag = xstream.toXML(item);
        final String openTag = getOpenDirectoryItemTag(openDirScanItemTag);
        if (openTag == null || openTag.isEmpty()) {
            throw new IOException("XML Parse Error: Unable to retrieve open tag for project.\n" + openDirScanItemTag + "\n");
        }
        indent();
        writer.write(openTag);
        dirStack.push(dir);
    }

    public void closeProjectScanItem(final File dir) throws IOException {
        logger.debug("Closing project " + dir);
        if (dirStack.isEmpty()) {
            throw new IOException("Tried to close a project item when none were open");
        }
        if (eq(dirStack.peek(), dir)) {
            dirStack.pop();
            indent();
            writer.write("</project>\n");
            return;
        }
        throw new IOException("Tried to close a project that isn't on top of stack, " + dir);
    }

    /**
     * Equality that tolerates null: two nulls are equal, and null never equals a non-null value.
     */
    private static <T> boolean eq(final T o1, final T o2) {
        return (o1 != null) ? o1.equals(o2) : (o2 == null);
    }

    /**
     * Indented by the current stack depth so the item sits inside the innermost open element.
     */
    public void writeScanItem(final ScanItem item) throws IOException {
        indent();
        this.writeObject(item);
    }

    public void writeSummary(final ScanSummary summary) throws IOException {
        logger.debug("Writing scan summary");
        this.writeObject(summary);
    }

    public void writeConfiguration(final ScanConfiguration config) throws IOException {
        logger.debug("Writing scan configuration");
        // A masked copy is written, so the caller's configuration object is not modified.
        this.writeObject(copyConfigWithMaskedProperties(config));
    }

    public void writeRepository(final Repository repo) throws IOException {
        logger.debug("Writing scan repository");
        this.writeObject(repo);
    }

    public void writeExpandedCoverage(final ExpandedCoverage expandedCoverage) throws IOException {
        logger.debug("Writing scan expanded coverage");
        this.writeObject(expandedCoverage);
    }

    @Override
    public void close() throws IOException {
        logger.debug("Closing writer");
        writer.close();
    }

    /**
     * Null objects are skipped, so an unset repository or expanded coverage writes no element.
     * XStream failures are rethrown as IOException with the original as cause.
     */
    private void writeObject(final Object object) throws IOException {
        if (object == null) {
            return;
        }
        try {
            xstream.toXML(object, writer);
            writer.write("\n");
        } catch (XStreamException xse) {
            throw new IOException(xse.getMessage(), xse);
        }
    }

    private void indent() throws IOException {
        indent(dirStack.size());
    }

    /**
     * Two spaces per level; level 0 writes nothing.
     */
    private void indent(final int level) throws IOException {
        for (int i = 0; i < level; i++) {
            writer.write("  ");
        }
    }

    /**
     * Copies via stringPropertyNames, which includes defaults and only string keys and values. A
     * masked name with a non-empty value becomes "true", and one with an empty value stays empty;
     * for example, proprietaryRegexes=foo.* is written as proprietaryRegexes=true.
     */
    private ScanConfiguration copyConfigWithMaskedProperties(ScanConfiguration config) {
        Properties originalProperties = config.getProperties();
        Properties properties = new Properties();
        for (String name : originalProperties.stringPropertyNames()) {
            String value = originalProperties.getProperty(name);
            if (maskedConfigProperties.contains(name) && !value.isEmpty()) {
                properties.setProperty(name, PROPERTY_MASKED);
            } else {
                properties.setProperty(name, value);
            }
        }
        return new ScanConfiguration(properties);
    }
}
