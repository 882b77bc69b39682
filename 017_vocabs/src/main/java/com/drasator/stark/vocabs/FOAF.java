/*
 * Holds FOAF IRIs as constants, each built once at class load by Values.iri from the namespace and
 * the local name beside it.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The FOAF vocabulary.
 */
public final class FOAF {

    /**
     * A compile-time constant, inlined into classes that read it, so changing it means recompiling
     * them.
     */
    public static final String NAMESPACE = "http://xmlns.com/foaf/0.1/";

    public static final String NS = NAMESPACE;

    /**
     * Each field name is its local name exactly, case included, so Document and Person begin upper
     * case while name and knows do not.
     */
    public static final IRI Document = Values.iri(NAMESPACE, "Document");
    public static final IRI Person = Values.iri(NAMESPACE, "Person");
    public static final IRI Agent = Values.iri(NAMESPACE, "Agent");
    public static final IRI Organization = Values.iri(NAMESPACE, "Organization");
    public static final IRI name = Values.iri(NAMESPACE, "name");
    public static final IRI mbox = Values.iri(NAMESPACE, "mbox");
    public static final IRI homepage = Values.iri(NAMESPACE, "homepage");
    public static final IRI knows = Values.iri(NAMESPACE, "knows");
    public static final IRI page = Values.iri(NAMESPACE, "page");
    public static final IRI depiction = Values.iri(NAMESPACE, "depiction");
    public static final IRI nick = Values.iri(NAMESPACE, "nick");
    public static final IRI givenName = Values.iri(NAMESPACE, "givenName");
    public static final IRI familyName = Values.iri(NAMESPACE, "familyName");

    private FOAF() {
        throw new AssertionError();
    }
}
