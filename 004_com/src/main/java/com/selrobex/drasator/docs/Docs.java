package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * BITES static utility methods and constants used to work with document names, IRIs, and properties.
 *
 */
public final class Docs {
    /**
     * Returns the IRI string associated with the document with the given name {@code theDocName} stored in the KB with given
     * path {@code theKb}.
     *
     * @param theKb the KB path
     * @param theDocName the logical document name (i.e. /a/b/c/d.txt)
     * @return the document's IRI string.
     */
    public static String docIriString(String theKb, String theDocName) {
        try {
            // For KB "kb" and name "/a/b c.txt" this gives tag:drasator:api:docs:kb:%2Fa%2Fb+c.txt,
            // with '/' and space encoded.
            return String.format("%s%s:%s", BitesVocabulary.NS, theKb, URLEncoder.encode(theDocName, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this cannot normally be reached.
            throw new AssertionError(e);
        }
    }

    /**
     * Converts the given document IRI into the document name under the given KB.
     *
     * @param theKb the KB name
     * @param theDocIRI the document IRI
     * @return the logic document name
     */
    public static String docName(final String theKb, final IRI theDocIRI) {
        String aKBPath = BitesVocabulary.NS + theKb;
        try {
            // Skips the NS plus KB prefix and the ':' separator added by docIriString. The IRI
            // must come from that KB; a shorter one throws StringIndexOutOfBoundsException.
            final String aDocName = theDocIRI.toString().substring(aKBPath.length() + 1);

            return URLDecoder.decode(aDocName, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
