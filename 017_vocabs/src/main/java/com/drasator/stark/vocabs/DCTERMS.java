/*
 * Holds Dublin Core term IRIs as constants, each built once at class load by Values.iri from the
 * namespace and its local name.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Dublin Core terms.
 */
public final class DCTERMS {

    public static final String NAMESPACE = "http://purl.org/dc/terms/";

    /**
     * The same string as NAMESPACE under a shorter name.
     */
    public static final String NS = NAMESPACE;

    /**
     * Shares local names such as title and creator with DC, but the namespace differs, so these
     * are not the DC IRIs.
     */
    public static final IRI title = Values.iri(NAMESPACE, "title");
    public static final IRI creator = Values.iri(NAMESPACE, "creator");
    public static final IRI references = Values.iri(NAMESPACE, "references");
    public static final IRI description = Values.iri(NAMESPACE, "description");
    public static final IRI created = Values.iri(NAMESPACE, "created");
    public static final IRI modified = Values.iri(NAMESPACE, "modified");
    public static final IRI publisher = Values.iri(NAMESPACE, "publisher");
    public static final IRI contributor = Values.iri(NAMESPACE, "contributor");
    public static final IRI subject = Values.iri(NAMESPACE, "subject");
    public static final IRI source = Values.iri(NAMESPACE, "source");
    public static final IRI license = Values.iri(NAMESPACE, "license");
    public static final IRI identifier = Values.iri(NAMESPACE, "identifier");

    /**
     * Throws, so the class is never instantiated, even by reflection.
     */
    private DCTERMS() {
        throw new AssertionError();
    }
}
