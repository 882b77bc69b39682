package com.selrobex.drasator.docs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Constants for the vocabulary used by the BITES components.
 *
 */
public final class BitesVocabulary {
    /**
     * The namespace for all properties we expose
     */
    public static final String NS = "tag:drasator:api:docs:";

    public static final IRI fileSize = Values.iri(NS + "fileSize");

    public static final IRI hasEntity = Values.iri(NS + "hasEntity");

    public static final IRI text = Values.iri(NS + "text");

    public static final IRI entityExtractor = Values.iri(NS + "entityExtractor");

    /**
     * Built from the same local name as text, so the two constants are equal IRIs.
     */
    public static final IRI entityExtractorText = Values.iri(NS + "text");

    public static final IRI entityExtractorMention = Values.iri(NS + "mention");

    public static final IRI entityExtractorEntity = Values.iri(NS + "entity");

    public static final IRI entityExtractorType = Values.iri(NS + "type");

    public static final IRI entityExtractorMode = Values.iri(NS + "mode");

    public static final IRI Linker = Values.iri(NS + "Linker");

    public static final IRI Dictionary = Values.iri(NS + "Dictionary");

    public static final IRI Document = Values.iri(NS + "Document");

    /**
     * Returns the IRI for the NER type with the given name.
     *
     * @param theNER the ner type.
     * @return the IRI for the given NER type.
     */
    public static IRI ner(String theNER) {
        // Lowercasing runs before decoding, so characters written as percent escapes keep their
        // own case: " Per%41 " becomes ner:pera. A null name throws NullPointerException from
        // trim.
        try {
            // The value is the named entity type trimmed, lowercased and URL-decoded
            return Values.iri(NS + "ner:" + URLDecoder.decode(theNER.trim().toLowerCase(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
            throw new BitesException(e);
        }
    }
}
