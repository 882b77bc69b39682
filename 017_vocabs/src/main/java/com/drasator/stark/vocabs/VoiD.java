/*
 * Holds VoiD IRIs as constants, each built once at class load by Values.iri from the namespace and
 * the local name beside it.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The VoID vocabulary.
 */
public final class VoiD {

    /**
     * A compile-time constant, inlined into classes that read it.
     */
    public static final String NAMESPACE = "http://rdfs.org/ns/void#";

    public static final String NS = NAMESPACE;

    public static final IRI Dataset = Values.iri(NAMESPACE, "Dataset");
    public static final IRI Linkset = Values.iri(NAMESPACE, "Linkset");
    public static final IRI triples = Values.iri(NAMESPACE, "triples");
    public static final IRI entities = Values.iri(NAMESPACE, "entities");
    public static final IRI classes = Values.iri(NAMESPACE, "classes");
    public static final IRI properties = Values.iri(NAMESPACE, "properties");
    public static final IRI distinctSubjects = Values.iri(NAMESPACE, "distinctSubjects");
    public static final IRI distinctObjects = Values.iri(NAMESPACE, "distinctObjects");
    public static final IRI sparqlEndpoint = Values.iri(NAMESPACE, "sparqlEndpoint");
    public static final IRI dataDump = Values.iri(NAMESPACE, "dataDump");
    public static final IRI vocabulary = Values.iri(NAMESPACE, "vocabulary");
    public static final IRI uriSpace = Values.iri(NAMESPACE, "uriSpace");
    /**
     * classPartition and propertyPartition are separate IRIs from the _class and property fields
     * below.
     */
    public static final IRI classPartition = Values.iri(NAMESPACE, "classPartition");
    public static final IRI propertyPartition = Values.iri(NAMESPACE, "propertyPartition");
    /**
     * class is a Java keyword, so the field is _class while the local name stays class; property
     * needs no prefix.
     */
    public static final IRI _class = Values.iri(NAMESPACE, "class");
    public static final IRI property = Values.iri(NAMESPACE, "property");

    /**
     * Throws, so no instance is ever made.
     */
    private VoiD() {
        throw new AssertionError();
    }
}
