/*
 * Holds the Dublin Core element IRIs as constants, each built once at class load by Values.iri
 * from the namespace and the local name written beside it.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Dublin Core elements.
 */
public final class DC {

    /**
     * A compile-time constant, so classes that read it get the string inlined and must be
     * recompiled if it changes.
     */
    public static final String NAMESPACE = "http://purl.org/dc/elements/1.1/";

    public static final String NS = NAMESPACE;

    /**
     * Field names match the local names exactly; DCTERMS uses the same local names under another
     * namespace, which gives different IRIs.
     */
    public static final IRI title = Values.iri(NAMESPACE, "title");
    public static final IRI creator = Values.iri(NAMESPACE, "creator");
    public static final IRI subject = Values.iri(NAMESPACE, "subject");
    public static final IRI description = Values.iri(NAMESPACE, "description");
    public static final IRI publisher = Values.iri(NAMESPACE, "publisher");
    public static final IRI contributor = Values.iri(NAMESPACE, "contributor");
    public static final IRI date = Values.iri(NAMESPACE, "date");
    public static final IRI type = Values.iri(NAMESPACE, "type");
    public static final IRI format = Values.iri(NAMESPACE, "format");
    public static final IRI identifier = Values.iri(NAMESPACE, "identifier");
    public static final IRI source = Values.iri(NAMESPACE, "source");
    public static final IRI language = Values.iri(NAMESPACE, "language");
    public static final IRI relation = Values.iri(NAMESPACE, "relation");
    public static final IRI coverage = Values.iri(NAMESPACE, "coverage");
    public static final IRI rights = Values.iri(NAMESPACE, "rights");

    private DC() {
        throw new AssertionError();
    }
}
