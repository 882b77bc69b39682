package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.graph.ids.Ids;
import com.google.common.base.Throwables;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;

/**
 * Random utility methods
 */
public final class PropertyGraphTools {
    
    /**
     * Cast an object to the given type, suppressing heterogeneous compiler warnings
     * @param <V> V
     * @param theObj Object
     * @return V subtype
     */
    @SuppressWarnings("unchecked")
    public static <V> V castOrNull(Object theObj) {
        // Erasure makes this cast unchecked. A wrong type fails with ClassCastException at the
        // caller's assignment, not here.
        return (V)theObj;
    }

    /**
     *  Cast a literal to the given type, suppressing heterogeneous compiler warnings.
     *  @param <V> V
     *  @param theObj Object
     *  @return V subtype
     */
    @SuppressWarnings("unchecked")
    public static <V> V castOrNull(Literal theObj) {
        try {
            return (V)PropertyGraphSchema.fromLiteral(theObj);
        } catch (ClassCastException cce) {
            return null;
        }
    }

    /**
     *  Generate a unique statement id by hashing the subject, predicate, and object
     */
    public static Resource statementId(Resource theSrc, IRI theProp, Value theDest) {
        try {
            /** Stitch the key together
             */
            MessageDigest aDigest = MessageDigest.getInstance("MD5");
            // The same three toString() values always give the same id, given the same default
            // charset. Non-ASCII terms can hash differently between JVMs with different defaults.
            aDigest.update(theSrc.toString().getBytes(Charset.defaultCharset()));
            aDigest.update(theProp.toString().getBytes(Charset.defaultCharset()));
            aDigest.update(theDest.toString().getBytes(Charset.defaultCharset()));
            // The result is "tag:drasator:api:id:" followed by 32 lowercase hex digits, since MD5
            // yields 16 bytes.
            return Ids.iri(String.format("%sid:%s", "tag:drasator:api:", toHexString(aDigest.digest())));
        } catch (NoSuchAlgorithmException e) {
            Throwables.propagate(e);
            // Throwables.propagate always throws, so this return is never reached.
            return null;
        }
    }

    public static Resource statementId(Statement theStatement) {
        return statementId(theStatement.getSubject(), theStatement.getPredicate(), theStatement.getObject());
    }

    /**
     * Convert to a hex string
     * @param theHash byte[]
     * @return String
     */
    private static String toHexString(final byte[] theHash) {
        StringBuilder aHexString = new StringBuilder();
        for (int i = 0; i < theHash.length; i++) {
            // A byte below 0x10 gets a leading zero so every byte is exactly two digits. For
            // example, 0x0a gives "0a", not "a".
            if ((0xff & theHash[i]) < 0x10) {
                aHexString.append("0" + Integer.toHexString((0xFF & theHash[i])));
            } else {
                aHexString.append(Integer.toHexString(0xFF & theHash[i]));
            }
        }
        return aHexString.toString();
    }
}
