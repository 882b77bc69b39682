/*
 * Holds RDF Schema IRIs as constants, each built once at class load by Values.iri from the
 * namespace and a local name.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The RDF Schema vocabulary.
 */
public final class RDFS {

    /**
     * A compile-time constant, inlined into the classes that read it.
     */
    public static final String NAMESPACE = "http://www.w3.org/2000/01/rdf-schema#";

    public static final String NS = NAMESPACE;

    /**
     * Upper-case field names drop the camel case of the local names: SUBCLASSOF holds subClassOf
     * and SEEALSO holds seeAlso. Check the string, not the field, for the exact spelling.
     */
    public static final IRI RESOURCE = Values.iri(NAMESPACE, "Resource");
    public static final IRI CLASS = Values.iri(NAMESPACE, "Class");
    public static final IRI LITERAL = Values.iri(NAMESPACE, "Literal");
    public static final IRI DATATYPE = Values.iri(NAMESPACE, "Datatype");
    public static final IRI CONTAINER = Values.iri(NAMESPACE, "Container");
    public static final IRI LABEL = Values.iri(NAMESPACE, "label");
    public static final IRI COMMENT = Values.iri(NAMESPACE, "comment");
    public static final IRI SUBCLASSOF = Values.iri(NAMESPACE, "subClassOf");
    public static final IRI SUBPROPERTYOF = Values.iri(NAMESPACE, "subPropertyOf");
    public static final IRI DOMAIN = Values.iri(NAMESPACE, "domain");
    public static final IRI RANGE = Values.iri(NAMESPACE, "range");
    public static final IRI SEEALSO = Values.iri(NAMESPACE, "seeAlso");
    public static final IRI ISDEFINEDBY = Values.iri(NAMESPACE, "isDefinedBy");
    public static final IRI MEMBER = Values.iri(NAMESPACE, "member");

    /**
     * Throws, so the class is never instantiated.
     */
    private RDFS() {
        throw new AssertionError();
    }
}
