/*
 * Builds the XStream instance that ScanWriter uses, which fixes the XML shape of the scan model.
 * Reading is limited by first denying every type and then allowing only the hierarchies of the
 * listed model classes. Aliases give short element names such as scan, dir and project. Implicit
 * collections place list members directly inside their parent with no wrapper element. Most scalar
 * fields become attributes, which ScanWriter's tag extraction relies on.
 */
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.ArtifactId;
import com.telralix.insight.scan.model.Dependency;
import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.ExpandedCoverage;
import com.telralix.insight.scan.model.ProjectScanItem;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanItem;
import com.telralix.insight.scan.model.ScanSummary;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.lang.reflect.Field;

class XStreamFactory
{
    static XStream newInstance() {
        // Uses the XPP3 pull-parser driver for both reading and writing.
        final XStream xs = new XStream(new Xpp3Driver());
        // Starts from deny-all; each following allowTypeHierarchy permits one class and all of its
        // subclasses.
        xs.addPermission(NoTypePermission.NONE);
        xs.allowTypeHierarchy(ScanItem.class);
        xs.allowTypeHierarchy(Scan.class);
        xs.allowTypeHierarchy(ScanSummary.class);
        xs.allowTypeHierarchy(ScanConfiguration.class);
        xs.allowTypeHierarchy(Dependency.class);
        xs.allowTypeHierarchy(ArtifactId.class);
        xs.allowTypeHierarchy(Repository.class);
        xs.allowTypeHierarchy(ExpandedCoverage.class);
        // Resolves classes with this class's own loader rather than depending on the thread
        // context loader.
        xs.setClassLoader(XStreamFactory.class.getClassLoader());
        xs.alias("scan", Scan.class);
        xs.alias("summary", ScanSummary.class);
        xs.alias("configuration", ScanConfiguration.class);
        xs.alias("item", ScanItem.class);
        xs.alias("dir", DirectoryScanItem.class);
        xs.alias("project", ProjectScanItem.class);
        xs.alias("dep", Dependency.class);
        xs.alias("id", ArtifactId.class);
        xs.alias("repository", Repository.class);
        xs.alias("expandedCoverage", ExpandedCoverage.class);
        // Items and dependencies appear as repeated child elements directly inside their parent;
        // ipAddresses entries are written as ipAddress elements holding strings.
        xs.addImplicitCollection(Scan.class, "items");
        xs.addImplicitCollection(DirectoryScanItem.class, "items");
        xs.addImplicitCollection(Dependency.class, "dependencies");
        xs.addImplicitCollection(ScanSummary.class, "ipAddresses", "ipAddress", String.class);

        final HashArrayConverter hashArrayConverter = new HashArrayConverter();
        // Making version an attribute keeps it in the scan's opening tag, which is what
        // ScanWriter.getOpenScanTag cuts out.
        xs.useAttributeFor(Scan.class, "version");
        xs.useAttributeFor(ScanItem.class, "path");
        xs.useAttributeFor(ScanItem.class, "noPathReason");
        xs.useAttributeFor(ScanItem.class, "proprietary");
        xs.useAttributeFor(ScanItem.class, "size");
        xs.useAttributeFor(ScanItem.class, "lastModified");
        xs.useAttributeFor(ScanItem.class, "contentType");
        // Covers only fields declared on ScanItem itself. Each one whose name starts with sha1
        // becomes an attribute, and array-typed ones also get HashArrayConverter as a field-local
        // converter.
        for (final Field field : ScanItem.class.getDeclaredFields()) {
            final String fieldName = field.getName();
            if (fieldName.startsWith("sha1")) {
                xs.useAttributeFor(ScanItem.class, fieldName);
                if (field.getType().isArray()) {
                    xs.registerLocalConverter(ScanItem.class, fieldName, hashArrayConverter);
                }
            }
        }
        xs.useAttributeFor(ScanItem.class, "nameSha1");
        xs.useAttributeFor(ScanItem.class, "lastAccess");
        xs.useAttributeFor(ScanItem.class, "kind");
        xs.useAttributeFor(ScanItem.class, "id");
        xs.useAttributeFor(ScanItem.class, "hasError");
        xs.useAttributeFor(ScanItem.class, "dependency");
        xs.useAttributeFor(ScanItem.class, "dailyDownloadCounts");
        xs.useAttributeFor(ScanItem.class, "monthlyDownloadCounts");
        xs.useAttributeFor(Repository.class, "manager");
        xs.useAttributeFor(Repository.class, "id");
        xs.useAttributeFor(Repository.class, "name");
        xs.useAttributeFor(Repository.class, "format");
        xs.useAttributeFor(Repository.class, "proxyUrl");
        xs.useAttributeFor(ArtifactId.class, "kind");
        xs.useAttributeFor(ArtifactId.class, "id");
        xs.useAttributeFor(Dependency.class, "id");
        xs.useAttributeFor(Dependency.class, "direct");
        xs.useAttributeFor(ExpandedCoverage.class, "version");
        return xs;
    }
}
