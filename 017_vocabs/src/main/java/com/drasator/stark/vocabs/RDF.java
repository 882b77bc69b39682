/*
 * Holds RDF vocabulary IRIs as constants, each built once at class load by Values.iri from the
 * namespace and a local name.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The RDF vocabulary.
 */
public final class RDF {

    public static final String NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    public static final String NS = NAMESPACE;

    /**
     * Field names are all upper case while local names keep their own case. TYPE holds type and
     * PROPERTY holds Property, so read the string, not the field, for the exact spelling.
     */
    public static final IRI TYPE = Values.iri(NAMESPACE, "type");
    public static final IRI PROPERTY = Values.iri(NAMESPACE, "Property");
    public static final IRI STATEMENT = Values.iri(NAMESPACE, "Statement");
    public static final IRI SUBJECT = Values.iri(NAMESPACE, "subject");
    public static final IRI PREDICATE = Values.iri(NAMESPACE, "predicate");
    public static final IRI OBJECT = Values.iri(NAMESPACE, "object");
    public static final IRI FIRST = Values.iri(NAMESPACE, "first");
    public static final IRI REST = Values.iri(NAMESPACE, "rest");
    /**
     * NIL is an ordinary IRI constant, not a Java null.
     */
    public static final IRI NIL = Values.iri(NAMESPACE, "nil");
    public static final IRI LIST = Values.iri(NAMESPACE, "List");
    public static final IRI VALUE = Values.iri(NAMESPACE, "value");
    public static final IRI BAG = Values.iri(NAMESPACE, "Bag");
    public static final IRI SEQ = Values.iri(NAMESPACE, "Seq");
    public static final IRI ALT = Values.iri(NAMESPACE, "Alt");
    public static final IRI LANG_STRING = Values.iri(NAMESPACE, "langString");
    public static final IRI XMLLITERAL = Values.iri(NAMESPACE, "XMLLiteral");
    public static final IRI HTML = Values.iri(NAMESPACE, "HTML");

    /**
     * Throws AssertionError, so no instance can be made, even by reflection.
     */
    private RDF() {
        throw new AssertionError();
    }
}
