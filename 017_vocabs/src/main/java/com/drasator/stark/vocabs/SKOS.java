/*
 * Holds SKOS IRIs as constants, each built once at class load by Values.iri from the namespace and
 * the local name written beside it.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The SKOS vocabulary.
 */
public final class SKOS {

    /**
     * A compile-time constant, inlined into classes that read it, so they need recompiling if it
     * changes.
     */
    public static final String NAMESPACE = "http://www.w3.org/2004/02/skos/core#";

    public static final String NS = NAMESPACE;

    /**
     * Field names are the local names exactly, so Concept and ConceptScheme begin upper case and
     * the others lower case.
     */
    public static final IRI Concept = Values.iri(NAMESPACE, "Concept");
    public static final IRI ConceptScheme = Values.iri(NAMESPACE, "ConceptScheme");
    public static final IRI prefLabel = Values.iri(NAMESPACE, "prefLabel");
    public static final IRI altLabel = Values.iri(NAMESPACE, "altLabel");
    public static final IRI hiddenLabel = Values.iri(NAMESPACE, "hiddenLabel");
    public static final IRI broader = Values.iri(NAMESPACE, "broader");
    public static final IRI narrower = Values.iri(NAMESPACE, "narrower");
    public static final IRI related = Values.iri(NAMESPACE, "related");
    public static final IRI inScheme = Values.iri(NAMESPACE, "inScheme");
    public static final IRI definition = Values.iri(NAMESPACE, "definition");
    public static final IRI note = Values.iri(NAMESPACE, "note");
    public static final IRI notation = Values.iri(NAMESPACE, "notation");
    public static final IRI topConceptOf = Values.iri(NAMESPACE, "topConceptOf");
    public static final IRI hasTopConcept = Values.iri(NAMESPACE, "hasTopConcept");
    /**
     * Plain IRI constants like the rest; nothing here relates exactMatch to closeMatch or to any
     * other field.
     */
    public static final IRI exactMatch = Values.iri(NAMESPACE, "exactMatch");
    public static final IRI closeMatch = Values.iri(NAMESPACE, "closeMatch");

    /**
     * Throws, so no instance is ever made.
     */
    private SKOS() {
        throw new AssertionError();
    }
}
