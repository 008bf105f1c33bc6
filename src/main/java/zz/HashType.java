package zz;

/**
 * The kinds of hashes the {@link FileDigester} computes for a file; all but {@code CONTENT} apply only to Java class
 * files, and each {@code NOPKG_} kind is its plain kind computed with the package stripped from every class name.
 */
public enum HashType
{
    /** SHA-1 of the file's bytes. */
    CONTENT,
    /** SHA-1 of the class rewritten without debug information. */
    BYTECODE,
    /** SHA-1 of the {@code TYPE} hash with the sorted {@code FIELD} and {@code METHOD_SIGNATURE} hashes. */
    SIGNATURE,
    /** SHA-1 of the class's access, name, superclass and interfaces. */
    TYPE,
    /** One SHA-1 per field, of its access, name and descriptor. */
    FIELD,
    /** One SHA-1 per method, of its signature and instructions. */
    METHOD,
    /** One SHA-1 per method, of its access, name and descriptor. */
    METHOD_SIGNATURE,
    NOPKG_BYTECODE,
    NOPKG_SIGNATURE,
    NOPKG_TYPE,
    NOPKG_FIELD,
    NOPKG_METHOD,
    NOPKG_METHOD_SIGNATURE
}
