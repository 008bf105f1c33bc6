/*
 * Computes SHA-1 hashes of a file's bytes and, when the name ends in .class and a class kind is
 * requested, of its bytecode parsed with ASM. digest reads the stream once, feeding the content
 * digest and buffering a class file's bytes. hashClass turns those bytes into bytecode, type,
 * field, method and signature hashes. For NOPKG kinds the class is first rewritten by the NOPKG
 * remapper so class names lose their package, and hashClass runs again with the NOPKG_ prefix.
 * Results are keyed by HashType and cut down to the requested kinds.
 */
package zz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Named;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Computes the SHA-1 hashes of a file: of its content and, for a Java class file, of its bytecode and members, also
 * with the package stripped from every class name so that a relocated copy hashes alike.
 */
@Named
public class FileDigester
{

    /**
     * Every kind but CONTENT; requesting any of them makes a .class file get parsed.
     */
    private static final Set<HashType> CLASS_TYPES = EnumSet.complementOf( EnumSet.of( HashType.CONTENT ) );

    /**
     * Relies on HashType's declaration order, so reordering the enum changes this set.
     */
    private static final Set<HashType> NOPKG_TYPES =
        EnumSet.range( HashType.NOPKG_BYTECODE, HashType.NOPKG_METHOD_SIGNATURE );

    private static final Remapper NOPKG = new Remapper( Opcodes.ASM9 )
    {
        @Override
        public String map( final String internalName )
        {
            // Keeps the part after the last '/', e.g. java/util/List becomes List; a name without
            // '/' stays whole, since lastIndexOf gives -1.
            return internalName.substring( internalName.lastIndexOf( '/' ) + 1 );
        }
    };

    /**
     * @param in The file's content, not closed.
     * @param name The file's name or path.
     * @param types The requested hash types.
     * @return The requested hashes that apply to the file, as lower-case hex SHA-1, one per member for
     *         {@code FIELD}/{@code METHOD}/{@code METHOD_SIGNATURE} (in declaration order), else one.
     * @throws IOException If the file cannot be read or is a class file that cannot be parsed.
     */
    public Map<HashType, String[]> digest( final InputStream in, final String name, final Set<HashType> types )
        throws IOException
    {
        Map<HashType, String[]> hashes = new EnumMap<HashType, String[]>( HashType.class );
        // A null name or one not ending in .class is hashed as content only.
        boolean classFile = name != null && name.endsWith( ".class" ) && !Collections.disjoint( types, CLASS_TYPES );
        if ( !classFile && !types.contains( HashType.CONTENT ) )
        {
            // Nothing requested applies to this file, so the stream is not read at all.
            return hashes;
        }
        MessageDigest sha1 = sha1();
        ByteArrayOutputStream bytes = classFile ? new ByteArrayOutputStream() : null;
        byte[] buffer = new byte[8192];
        // Reads to end of stream in one pass, feeding both the digest and, for class files, the
        // buffer ASM needs afterwards.
        for ( int n; ( n = in.read( buffer ) ) >= 0; )
        {
            sha1.update( buffer, 0, n );
            if ( bytes != null )
            {
                bytes.write( buffer, 0, n );
            }
        }
        // CONTENT is computed whenever the stream was read, even if not requested; retainAll drops
        // it later.
        hashes.put( HashType.CONTENT, new String[] { hex( sha1.digest() ) } );
        if ( classFile )
        {
            try
            {
                byte[] classBytes = bytes.toByteArray();
                // Plain class hashes are computed whenever any class kind is requested, NOPKG ones
                // only when a NOPKG kind is.
                hashes.putAll( hashClass( classBytes, "" ) );
                if ( !Collections.disjoint( types, NOPKG_TYPES ) )
                {
                    ClassWriter writer = new ClassWriter( 0 );
                    // ClassWriter(0) computes no frames or max sizes, so the rewritten class keeps
                    // the ones visited; debug information is skipped.
                    new ClassReader( classBytes ).accept( new ClassRemapper( writer, NOPKG ), ClassReader.SKIP_DEBUG );
                    hashes.putAll( hashClass( writer.toByteArray(), "NOPKG_" ) );
                }
            }
            catch ( RuntimeException e )
            {
                // ASM reports malformed class bytes with runtime exceptions; wrapping them lets
                // callers treat a bad class like an unreadable file.
                throw new IOException( "Invalid class file " + name + ": " + e, e );
            }
        }
        // Drops every computed kind that was not requested.
        hashes.keySet().retainAll( types );
        return hashes;
    }

    /**
     * Hashes a class, debug information skipped, into the hash types whose names are the prefix plus a plain name.
     */
    private static Map<HashType, String[]> hashClass( final byte[] bytes, final String prefix )
    {
        // The reader is used twice: once copied into writer for the BYTECODE hash, once through
        // the visitor that collects member hashes.
        ClassReader reader = new ClassReader( bytes );
        ClassWriter writer = new ClassWriter( 0 );
        reader.accept( writer, ClassReader.SKIP_DEBUG );
        final String[] type = new String[1];
        final List<String> fields = new ArrayList<String>();
        final List<String> signatures = new ArrayList<String>();
        final List<ClassWriter> methods = new ArrayList<ClassWriter>();
        reader.accept( new ClassVisitor( Opcodes.ASM9 )
        {
            @Override
            public void visit( final int version, final int access, final String name, final String signature,
                               final String superName, final String[] interfaces )
            {
                // Hashes access, name, superclass and interfaces joined by spaces; Arrays.toString
                // gives "null" for a null interface array.
                type[0] = hash( access + " " + name + " " + superName + " " + Arrays.toString( interfaces ) );
            }

            @Override
            public FieldVisitor visitField( final int access, final String name, final String descriptor,
                                            final String signature, final Object value )
            {
                fields.add( hash( access + " " + name + " " + descriptor ) );
                // Returning null skips the field's attributes, so only access, name and descriptor
                // are hashed.
                return null;
            }

            @Override
            public MethodVisitor visitMethod( final int access, final String name, final String descriptor,
                                              final String signature, final String[] exceptions )
            {
                signatures.add( hash( access + " " + name + " " + descriptor ) );
                // Each method is written into its own throwaway class named M, so its bytes, and
                // thus its METHOD hash, depend only on that method; returning that writer's method
                // visitor routes the instructions there.
                ClassWriter method = new ClassWriter( 0 );
                method.visit( Opcodes.V1_8, 0, "M", null, null, null );
                methods.add( method );
                return method.visitMethod( access, name, descriptor, signature, exceptions );
            }
        }, ClassReader.SKIP_DEBUG );
        // METHOD hashes stay in declaration order, like FIELD and METHOD_SIGNATURE.
        String[] methodHashes = new String[methods.size()];
        for ( int i = 0; i < methodHashes.length; i++ )
        {
            methodHashes[i] = hex( sha1().digest( methods.get( i ).toByteArray() ) );
        }
        // Sorted copies make SIGNATURE independent of member order, while the unsorted lists keep
        // declaration order for the per-member kinds.
        List<String> sortedFields = new ArrayList<String>( fields );
        Collections.sort( sortedFields );
        List<String> sortedSignatures = new ArrayList<String>( signatures );
        Collections.sort( sortedSignatures );
        // Hashes the type hash followed by the lists' toString forms, e.g. "<type>[f1, f2][m1]".
        String signature = hash( type[0] + sortedFields + sortedSignatures );
        String bytecode = hex( sha1().digest( writer.toByteArray() ) );
        Map<HashType, String[]> hashes = new EnumMap<HashType, String[]>( HashType.class );
        // valueOf builds the kind from prefix plus name, e.g. NOPKG_ + BYTECODE; a prefix other
        // than "" or "NOPKG_" would throw IllegalArgumentException.
        hashes.put( HashType.valueOf( prefix + "BYTECODE" ), new String[] { bytecode } );
        hashes.put( HashType.valueOf( prefix + "SIGNATURE" ), new String[] { signature } );
        hashes.put( HashType.valueOf( prefix + "TYPE" ), type );
        hashes.put( HashType.valueOf( prefix + "FIELD" ), fields.toArray( new String[0] ) );
        hashes.put( HashType.valueOf( prefix + "METHOD" ), methodHashes );
        hashes.put( HashType.valueOf( prefix + "METHOD_SIGNATURE" ), signatures.toArray( new String[0] ) );
        return hashes;
    }

    /**
     * @return The lower-case hex SHA-1 of the text's UTF-8 bytes.
     */
    public static String hash( final String text )
    {
        return hex( sha1().digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
    }

    private static MessageDigest sha1()
    {
        try
        {
            // A new digest per call, so no digest state is shared between calls or threads.
            return MessageDigest.getInstance( "SHA-1" );
        }
        catch ( NoSuchAlgorithmException e )
        {
            // Java platforms are required to provide SHA-1, so this is not expected in practice.
            throw new IllegalStateException( e );
        }
    }

    private static String hex( final byte[] bytes )
    {
        StringBuilder hex = new StringBuilder( bytes.length * 2 );
        for ( byte b : bytes )
        {
            // Two hex digits per byte, high nibble first; masking with 0xF removes the sign
            // extension of negative bytes, e.g. byte -1 gives "ff".
            hex.append( Character.forDigit( ( b >> 4 ) & 0xF, 16 ) ).append( Character.forDigit( b & 0xF, 16 ) );
        }
        return hex.toString();
    }

}
