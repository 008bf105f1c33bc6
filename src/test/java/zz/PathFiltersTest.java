/*
 * Checks PatternFilter's comma-separated include and exclude globs and its list splitting, and the
 * filters FileScanSettings builds from configuration to hide archive and resource names or match
 * proprietary paths.
 */
package zz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telralix.insight.scan.file.FileScanSettings;
import com.telralix.insight.scan.model.ScanConfiguration;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class PathFiltersTest
{

    @Test
    public void testPatternRules()
    {
        PathFilter filter = new PatternFilter( "lib/**/*.jar, ?.txt ,", "**/test/**" );
        assertTrue( filter.accept( "lib/a.jar" ) );
        assertTrue( filter.accept( "lib/x/y/a.jar" ) );
        assertTrue( filter.accept( "a.txt" ) );
        assertFalse( filter.accept( "ab.txt" ) );
        assertFalse( filter.accept( "lib/a.jar.txt" ) );
        // Patterns are anchored at the start of the path, and a matching exclude rejects a path
        // the includes would accept.
        assertFalse( filter.accept( "other/lib/a.jar" ) );
        assertFalse( filter.accept( "lib/test/a.jar" ) );
        assertFalse( filter.accept( "lib/x/test" ) );
        // A single "*" does not cross "/", so "*.jar" misses "lib/a.jar".
        assertFalse( new PatternFilter( "*.jar", "" ).accept( "lib/a.jar" ) );
        // An empty include list accepts everything that no exclude matches.
        PathFilter hidden = new PatternFilter( "", "**/.*" );
        assertFalse( hidden.accept( ".git" ) );
        assertFalse( hidden.accept( "a/.svn" ) );
        assertTrue( hidden.accept( "a/b.c" ) );
        // Entries are trimmed, empty ones are dropped and inner spaces kept; null gives an empty
        // list.
        assertEquals( Arrays.asList( "a", "b c" ), PatternFilter.splitList( " a,, b c ," ) );
        assertEquals( Collections.emptyList(), PatternFilter.splitList( null ) );
    }

    @Test
    public void testNamePrivacyFilters()
    {
        Properties props = new Properties();
        props.setProperty( "archiveNames", "false" );
        props.setProperty( "resourceNames", "false" );
        // With both name switches false, each filter rejects every path and is named "all", the
        // same reason that appears as "?all" in scan keys.
        FileScanSettings hidden = new FileScanSettings( new ScanConfiguration( props ) );
        for ( PathFilter filter : Arrays.asList( hidden.archiveFilter, hidden.resourceFilter ) )
        {
            assertFalse( filter.accept( "a.jar" ) );
            assertFalse( filter.accept( "com/x/Y.class" ) );
            assertEquals( "all", filter.getName() );
        }

        props.clear();
        props.setProperty( "proprietaryPackages", "com.acme" );
        props.setProperty( "proprietaryRegexes", "secret/.*\\.xml" );
        FileScanSettings settings = new FileScanSettings( new ScanConfiguration( props ) );
        // The package com.acme is matched as the path prefix com/acme/, so com/acmex is still
        // accepted, and the filter is named after the setting that made it reject.
        assertFalse( settings.resourceFilter.accept( "com/acme/x/Y.class" ) );
        assertEquals( "proprietaryPackages", settings.resourceFilter.getName() );
        assertTrue( settings.resourceFilter.accept( "com/acmex/Y.class" ) );
        assertTrue( settings.resourceFilter.accept( "org/other/Z.class" ) );
        assertFalse( settings.resourceFilter.accept( "secret/a.xml" ) );
        // The regex must match the whole path, not just part of it, so public/secret/a.xml is
        // accepted while secret/a.xml is not.
        assertFalse( settings.proprietaryFilter.accept( "secret/a.xml" ) );
        assertTrue( settings.proprietaryFilter.accept( "public/secret/a.xml" ) );
        assertEquals( "proprietaryRegexes", settings.proprietaryFilter.getName() );
    }

}
