// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.OntologySyntax
package com.clarkparsia.pellet.api.io;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The syntaxes ontologies are read and written in.
 */
public enum OntologySyntax {

    RDF_XML("rdf", "owl", "xml"),
    TURTLE("ttl"),
    N_TRIPLES("nt"),
    TERP("terp"),
    OWL_FUNCTIONAL("ofn"),
    MANCHESTER("omn");

    private final List<String> mExtensions;

    OntologySyntax(final String... theExtensions) {
        mExtensions = Arrays.asList(theExtensions);
    }

    public List<String> getExtensions() {
        return mExtensions;
    }

    /**
     * @return the syntax of a file by its extension, RDF/XML if the extension is unknown
     */
    public static OntologySyntax forFile(final String theFile) {
        final String aExtension = theFile.substring(theFile.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (OntologySyntax aSyntax : values()) {
            if (aSyntax.mExtensions.contains(aExtension)) {
                return aSyntax;
            }
        }
        return RDF_XML;
    }
}
