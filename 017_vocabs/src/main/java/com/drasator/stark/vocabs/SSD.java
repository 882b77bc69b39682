/*
 * Holds SPARQL Service Description IRIs as constants, each built once at class load by Values.iri
 * from the namespace and the local name beside it. Java names are case-sensitive, so pairs that
 * differ only in the case of the first letter, such as Graph and graph, are separate fields
 * holding separate IRIs.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The SPARQL 1.1 Service Description vocabulary.
 */
public final class SSD {

    /**
     * A compile-time constant, inlined into classes that read it, so changing it means recompiling
     * them.
     */
    public static final String NAMESPACE = "http://www.w3.org/ns/sparql-service-description#";

    public static final String NS = NAMESPACE;

    /**
     * From here to EmptyGraphs the names begin upper case. Feature, Graph and NamedGraph have
     * lowercase twins further down, so a completion list can offer the wrong one.
     */
    public static final IRI Service = Values.iri(NAMESPACE, "Service");
    public static final IRI Dataset = Values.iri(NAMESPACE, "Dataset");
    public static final IRI Graph = Values.iri(NAMESPACE, "Graph");
    public static final IRI NamedGraph = Values.iri(NAMESPACE, "NamedGraph");
    public static final IRI Language = Values.iri(NAMESPACE, "Language");
    public static final IRI Feature = Values.iri(NAMESPACE, "Feature");
    public static final IRI Function = Values.iri(NAMESPACE, "Function");
    public static final IRI Aggregate = Values.iri(NAMESPACE, "Aggregate");
    public static final IRI EntailmentRegime = Values.iri(NAMESPACE, "EntailmentRegime");
    public static final IRI EntailmentProfile = Values.iri(NAMESPACE, "EntailmentProfile");
    public static final IRI GraphCollection = Values.iri(NAMESPACE, "GraphCollection");
    /**
     * The digits belong to the local names, so SPARQL10Query, SPARQL11Query and SPARQL11Update are
     * three distinct IRIs.
     */
    public static final IRI SPARQL10Query = Values.iri(NAMESPACE, "SPARQL10Query");
    public static final IRI SPARQL11Query = Values.iri(NAMESPACE, "SPARQL11Query");
    public static final IRI SPARQL11Update = Values.iri(NAMESPACE, "SPARQL11Update");
    public static final IRI BasicFederatedQuery = Values.iri(NAMESPACE, "BasicFederatedQuery");
    public static final IRI DereferencesURIs = Values.iri(NAMESPACE, "DereferencesURIs");
    public static final IRI RequiresDataset = Values.iri(NAMESPACE, "RequiresDataset");
    public static final IRI UnionDefaultGraph = Values.iri(NAMESPACE, "UnionDefaultGraph");
    public static final IRI EmptyGraphs = Values.iri(NAMESPACE, "EmptyGraphs");
    /**
     * From here on the names begin lower case. The feature, namedGraph and graph fields below are
     * not the Feature, NamedGraph and Graph above.
     */
    public static final IRI endpoint = Values.iri(NAMESPACE, "endpoint");
    public static final IRI feature = Values.iri(NAMESPACE, "feature");
    public static final IRI defaultEntailmentRegime = Values.iri(NAMESPACE, "defaultEntailmentRegime");
    public static final IRI entailmentRegime = Values.iri(NAMESPACE, "entailmentRegime");
    /**
     * The default and plain forms, such as defaultSupportedEntailmentProfile and
     * supportedEntailmentProfile, are separate IRIs, and neither is derived from the other.
     */
    public static final IRI defaultSupportedEntailmentProfile = Values.iri(NAMESPACE, "defaultSupportedEntailmentProfile");
    public static final IRI supportedEntailmentProfile = Values.iri(NAMESPACE, "supportedEntailmentProfile");
    public static final IRI extensionFunction = Values.iri(NAMESPACE, "extensionFunction");
    public static final IRI extensionAggregate = Values.iri(NAMESPACE, "extensionAggregate");
    public static final IRI languageExtension = Values.iri(NAMESPACE, "languageExtension");
    public static final IRI supportedLanguage = Values.iri(NAMESPACE, "supportedLanguage");
    public static final IRI propertyFeature = Values.iri(NAMESPACE, "propertyFeature");
    public static final IRI defaultDataset = Values.iri(NAMESPACE, "defaultDataset");
    public static final IRI availableGraphs = Values.iri(NAMESPACE, "availableGraphs");
    public static final IRI resultFormat = Values.iri(NAMESPACE, "resultFormat");
    public static final IRI inputFormat = Values.iri(NAMESPACE, "inputFormat");
    public static final IRI defaultGraph = Values.iri(NAMESPACE, "defaultGraph");
    public static final IRI namedGraph = Values.iri(NAMESPACE, "namedGraph");
    public static final IRI name = Values.iri(NAMESPACE, "name");
    public static final IRI graph = Values.iri(NAMESPACE, "graph");
    // Not in the W3C vocabulary: Drasator describes query hints and the service with these.
    public static final IRI queryHint = Values.iri(NAMESPACE, "queryHint");

    /**
     * Built in the same namespace as every other field, so nothing in the IRI alone sets it apart
     * from them.
     */
    public static final IRI description = Values.iri(NAMESPACE, "description");

    /**
     * Throws, so the class is never instantiated, even by reflection.
     */
    private SSD() {
        throw new AssertionError();
    }
}
