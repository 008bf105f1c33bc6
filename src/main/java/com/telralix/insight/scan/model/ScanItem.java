/*
 * Serializable record of one scanned file, holding its path or why it was withheld, its flags,
 * size and time, content type, name hash, artifact kind and id, and the hashes set through
 * setHash. Setters store their values as given, with no checks, and FileVisitor fills in only what
 * its settings ask for.
 */
package com.telralix.insight.scan.model;

import java.io.Serializable;

import zz.HashType;

/**
 * A file found by a scan. Optional values are {@code null} when unset so that they are left out of the scan file.
 */
public class ScanItem
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * FileVisitor.describe sets either this or noPathReason: the recorded name, or the name of the
     * filter that hid it.
     */
    private String path;

    private String noPathReason;

    /**
     * FileVisitor only ever sets this to TRUE, so null means not proprietary.
     */
    private Boolean proprietary;

    /**
     * Set only when the fileSizes setting is on.
     */
    private Long size;

    private Long lastModified;

    private ItemContentType contentType;

    private String sha1;

    private String sha1Bytecode;

    private String sha1Signature;

    private String sha1NopkgBytecode;

    private String sha1NopkgSignature;

    private String sha1Type;

    private String sha1NopkgType;

    /**
     * The array fields keep every hash of a multi-valued type; the single-valued fields above keep
     * only one.
     */
    private String[] sha1Fields;

    private String[] sha1Methods;

    private String[] sha1MethodSignatures;

    private String[] sha1NopkgFields;

    private String[] sha1NopkgMethods;

    private String[] sha1NopkgMethodSignatures;

    private String nameSha1;

    private Long lastAccess;

    private String kind;

    private String id;

    /**
     * Set to TRUE by FileVisitor when hashing, reading pom.properties or opening an archive fails.
     */
    private Boolean hasError;

    private Boolean dependency;

    private Long dailyDownloadCounts;

    private Long monthlyDownloadCounts;

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public String getNoPathReason() {
        return noPathReason;
    }

    public void setNoPathReason(final String noPathReason) {
        this.noPathReason = noPathReason;
    }

    public void setProprietary(final Boolean proprietary) {
        this.proprietary = proprietary;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(final Long size) {
        this.size = size;
    }

    public void setLastModified(final Long lastModified) {
        this.lastModified = lastModified;
    }

    public ItemContentType getContentType() {
        return contentType;
    }

    public void setContentType(final ItemContentType contentType) {
        this.contentType = contentType;
    }

    public String getSha1() {
        return sha1;
    }

    /**
     * Sets the hashes of one type; single-valued types take the first.
     */
    public void setHash(final HashType type, final String[] hashes) {
        // Each HashType has its own field, so hashes of one type never overwrite another.
        switch (type) {
            case CONTENT:
                // Single-valued types need at least one element; with an empty array this throws
                // ArrayIndexOutOfBoundsException, and any elements past the first are dropped.
                sha1 = hashes[0];
                break;
            case BYTECODE:
                sha1Bytecode = hashes[0];
                break;
            case SIGNATURE:
                sha1Signature = hashes[0];
                break;
            case NOPKG_BYTECODE:
                sha1NopkgBytecode = hashes[0];
                break;
            case NOPKG_SIGNATURE:
                sha1NopkgSignature = hashes[0];
                break;
            case TYPE:
                sha1Type = hashes[0];
                break;
            case NOPKG_TYPE:
                sha1NopkgType = hashes[0];
                break;
            case FIELD:
                // The array is stored itself, so later changes to the caller's array show up here.
                sha1Fields = hashes;
                break;
            case METHOD:
                sha1Methods = hashes;
                break;
            case METHOD_SIGNATURE:
                sha1MethodSignatures = hashes;
                break;
            case NOPKG_FIELD:
                sha1NopkgFields = hashes;
                break;
            case NOPKG_METHOD:
                sha1NopkgMethods = hashes;
                break;
            case NOPKG_METHOD_SIGNATURE:
                sha1NopkgMethodSignatures = hashes;
                break;
        }
    }

    public String getNameSha1() {
        return nameSha1;
    }

    public void setNameSha1(final String nameSha1) {
        this.nameSha1 = nameSha1;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(final String kind) {
        this.kind = kind;
    }

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public Boolean getHasError() {
        return hasError;
    }

    public void setHasError(final Boolean hasError) {
        this.hasError = hasError;
    }
}
