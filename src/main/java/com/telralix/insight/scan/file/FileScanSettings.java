/*
 * Turns a ScanConfiguration into final fields that a file scan reads: depth limits, boolean
 * switches, path filters and the set of hash types to compute. Every value is looked up once in
 * the constructor, with its default as the first argument of each lookup. The filters depend on
 * each other through proprietaryFilter. The hash set is derived from three flags.
 */
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.ScanConfiguration;

import java.util.EnumSet;
import java.util.Set;

import zz.HashType;
import zz.PathFilter;
import zz.PatternFilter;
import zz.ProprietaryPackageFilter;
import zz.RegexFilters;

public class FileScanSettings
{

    public final int maxDepth;

    public final int maxSymlinkDepth;

    public final boolean nameHashes;

    public final boolean resourceDetails;

    public final boolean pomProperties;

    public final boolean fileSizes;

    public final boolean hashFiles;

    public final boolean anonymizeArtifactIds;

    public final PathFilter dirFilter;

    public final PathFilter fileFilter;

    public final Set<HashType> hashTypes;

    public final PathFilter resourceFilter;

    public final PathFilter archiveFilter;

    public final PathFilter proprietaryFilter;

    public FileScanSettings( final ScanConfiguration configuration )
    {
        // Negative depths are clamped to zero. For example, a configured -3 becomes 0, while the
        // default is Integer.MAX_VALUE.
        this.maxDepth = Math.max( 0, configuration.getInteger( Integer.MAX_VALUE, "maxDepth" ) );
        // The symlink depth defaults to 5 and is clamped at zero in the same way.
        this.maxSymlinkDepth = Math.max( 0, configuration.getInteger( 5, "maxSymlinkDepth" ) );
        this.resourceDetails = configuration.getBoolean( true, "resourceDetails" );
        this.pomProperties = configuration.getBoolean( true, "pomProperties" );
        this.fileSizes = configuration.getBoolean( true, "fileSizes" );
        this.hashFiles = configuration.getBoolean( true, "hashFiles" );
        this.anonymizeArtifactIds = configuration.getBoolean( true, "anonymizeArtifactIds" );
        this.dirFilter =
            new PatternFilter( configuration.getString( "", "dirIncludes" ),
                    configuration.getString( "**/.*", "dirExcludes" ) );
        this.fileFilter =
            new PatternFilter( configuration.getString( "", "fileIncludes" ),
                    configuration.getString( "", "fileExcludes" ) );
        // This is built before the filters below because resourceFilter wraps it.
        this.proprietaryFilter = RegexFilters.parse( configuration.getString( "", "proprietaryRegexes" ) );
        // Turning archiveNames off swaps in a filter that passes ** as the exclude pattern,
        // labelled all. resourceNames below follows the same switch.
        if ( configuration.getBoolean( true, "archiveNames" ) )
        {
            this.archiveFilter =
                new PatternFilter( "", "", "archiveNames" );
        }
        else
        {
            this.archiveFilter =
                new PatternFilter( "", "**", "all" );
        }
        if ( configuration.getBoolean( true, "resourceNames" ) )
        {
            // Resource names are checked against the split proprietaryPackages list together with
            // the proprietaryRegexes filter built above.
            this.resourceFilter =
                new ProprietaryPackageFilter( "proprietaryPackages",
                        PatternFilter.splitList( configuration.getString( "", "proprietaryPackages" ) ),
                        this.proprietaryFilter );
        }
        else
        {
            this.resourceFilter =
                new PatternFilter( "", "**", "all" );
        }
        // This is read independently of hashFiles.
        this.nameHashes = configuration.getBoolean( true, "nameHashes" );
        // The set stays empty whenever hashFiles is false, whatever the two Java flags say.
        // Example: hashFiles true, hashJavaTypes true and hashJavaTypeMembers false give five
        // types, namely CONTENT plus the four bytecode and signature types. All three true give
        // 13.
        this.hashTypes = EnumSet.noneOf( HashType.class );
        boolean bytecode = configuration.getBoolean( false, "hashJavaTypes" );
        boolean members = configuration.getBoolean( false, "hashJavaTypeMembers" );
        if ( this.hashFiles )
        {
            this.hashTypes.add( HashType.CONTENT );
            if ( bytecode )
            {
                this.hashTypes.add( HashType.BYTECODE );
                this.hashTypes.add( HashType.SIGNATURE );
                this.hashTypes.add( HashType.NOPKG_BYTECODE );
                this.hashTypes.add( HashType.NOPKG_SIGNATURE );
            }
            if ( members )
            {
                this.hashTypes.add( HashType.TYPE );
                this.hashTypes.add( HashType.FIELD );
                this.hashTypes.add( HashType.METHOD );
                this.hashTypes.add( HashType.METHOD_SIGNATURE );
                this.hashTypes.add( HashType.NOPKG_TYPE );
                this.hashTypes.add( HashType.NOPKG_FIELD );
                this.hashTypes.add( HashType.NOPKG_METHOD );
                this.hashTypes.add( HashType.NOPKG_METHOD_SIGNATURE );
            }
        }
    }

}
