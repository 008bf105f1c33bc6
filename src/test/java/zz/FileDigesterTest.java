/*
 * Checks FileDigester against classes compiled during the test with the system Java compiler. The
 * content hash must equal the plain SHA-1 of the bytes; the bytecode and member hashes must not
 * change with debug info; the NOPKG hashes must not change when the class moves to another
 * package. A non-class file gets only a content hash, and a .class name on bytes that are not a
 * class must throw.
 */
package zz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDigesterTest
{

    /**
     * %s is the package name; the class has 2 fields (next, value) and 3 methods (link, hello and
     * the implicit constructor), which the field and method hash counts below rely on.
     */
    private static final String SOURCE = "package %s; public class Node { Node next; int value; "
        + "Node link( Node n ) { int v = n.value; next = n; value = v + 1; return this; } "
        + "static String hello() { return \"hi\"; } }";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final FileDigester digester = new FileDigester();

    /**
     * Requests every hash type, so a test can see which ones the digester drops.
     */
    private final Set<HashType> all = EnumSet.allOf( HashType.class );

    @Test
    public void testContentAndDebugInfo()
        throws Exception
    {
        // -g keeps all debug info and -g:none strips it, so the two outputs differ only in debug
        // attributes.
        byte[] debug = compile( "p1", "-g" );
        byte[] noDebug = compile( "p1", "-g:none" );
        Map<HashType, String[]> withDebug = digest( debug, "p1/Node.class", all );
        Map<HashType, String[]> withoutDebug = digest( noDebug, "p1/Node.class", all );
        // The first CONTENT hash equals the SHA-1 of the raw bytes, so it changes with debug info
        // while BYTECODE does not.
        assertEquals( sha1( debug ), withDebug.get( HashType.CONTENT )[0] );
        assertFalse( withDebug.get( HashType.CONTENT )[0].equals( withoutDebug.get( HashType.CONTENT )[0] ) );
        assertArrayEquals( withDebug.get( HashType.BYTECODE ), withoutDebug.get( HashType.BYTECODE ) );
        assertEquals( 2, withDebug.get( HashType.FIELD ).length );
        assertEquals( 3, withDebug.get( HashType.METHOD ).length );
        assertEquals( 3, withDebug.get( HashType.METHOD_SIGNATURE ).length );
        assertEquals( all, withDebug.keySet() );
        // Only the requested types come back, even for a name with no package folder.
        assertEquals( EnumSet.of( HashType.CONTENT, HashType.TYPE ),
                      digest( debug, "Node.class", EnumSet.of( HashType.CONTENT, HashType.TYPE ) ).keySet() );

        byte[] text = "not a class".getBytes( StandardCharsets.UTF_8 );
        Map<HashType, String[]> textHashes = digest( text, "a/b.txt", all );
        // A non-class name yields just CONTENT even though every type was requested.
        assertEquals( Collections.singleton( HashType.CONTENT ), textHashes.keySet() );
        assertEquals( sha1( text ), textHashes.get( HashType.CONTENT )[0] );
        try
        {
            // The .class name makes the digester parse the bytes as a class file, and text bytes
            // make it throw IOException.
            digest( text, "Bad.class", all );
            fail( "broken class file accepted" );
        }
        catch ( IOException e )
        {
            // expected
        }
    }

    @Test
    public void testRelocatedClass()
        throws Exception
    {
        Map<HashType, String[]> p1 = digest( compile( "p1", "-g" ), "Node.class", all );
        Map<HashType, String[]> p2 = digest( compile( "p2", "-g" ), "Node.class", all );
        // The plain bytecode hash differs between packages p1 and p2.
        assertFalse( p1.get( HashType.BYTECODE )[0].equals( p2.get( HashType.BYTECODE )[0] ) );
        // EnumSet.range includes both ends and follows the enum's declaration order; each type's
        // name is the assertion message, so a failure shows which hash differs.
        for ( HashType type : EnumSet.range( HashType.NOPKG_BYTECODE, HashType.NOPKG_METHOD_SIGNATURE ) )
        {
            assertArrayEquals( type.name(), p1.get( type ), p2.get( type ) );
        }
    }

    private Map<HashType, String[]> digest( byte[] bytes, String name, Set<HashType> types )
        throws IOException
    {
        return digester.digest( new ByteArrayInputStream( bytes ), name, types );
    }

    /**
     * Writes the source under pkg/Node.java in a new folder and compiles with -d into the same
     * folder, so the class lands at pkg/Node.class; null streams use the standard console streams,
     * and getSystemJavaCompiler returns null when no JDK compiler is present.
     */
    private byte[] compile( String pkg, String debug )
        throws Exception
    {
        File dir = temp.newFolder();
        File source = new File( dir, pkg + "/Node.java" );
        source.getParentFile().mkdirs();
        Files.write( source.toPath(), String.format( SOURCE, pkg ).getBytes( StandardCharsets.UTF_8 ) );
        int rc = ToolProvider.getSystemJavaCompiler().run( null, null, null, debug, "-d", dir.getPath(),
                                                           source.getPath() );
        assertEquals( 0, rc );
        return Files.readAllBytes( new File( dir, pkg + "/Node.class" ).toPath() );
    }

    private static String sha1( byte[] bytes )
        throws Exception
    {
        // Signum 1 keeps the digest positive, and %040x pads with zeros to 40 hex digits, so
        // leading zero bytes are kept.
        return String.format( "%040x", new BigInteger( 1, MessageDigest.getInstance( "SHA-1" ).digest( bytes ) ) );
    }

}
