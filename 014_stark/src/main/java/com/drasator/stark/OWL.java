/*
 * Holds the OWL 2 vocabulary as constant IRIs, each built from NAMESPACE and a local name when the
 * class is first initialized. IRIs compare by their full string, so these constants equal any IRI
 * with the same text, however it was made. Namespaces.DEFAULT maps the prefix owl to this same
 * namespace, so compact on OWL.CLASS gives "owl:Class".
 */
package com.drasator.stark;

/**
 * The OWL 2 vocabulary.
 */
public final class OWL {

    /**
     * Ends in '#', so IRI.localNameIndex on any of these IRIs splits right after it and gets back
     * the local names given below.
     */
    public static final String NAMESPACE = "http://www.w3.org/2002/07/owl#";

    /**
     * Alias of NAMESPACE; both refer to the same string.
     */
    public static final String NS = NAMESPACE;

    /**
     * Built with the two-argument Values.iri, so namespace() returns NAMESPACE and localName()
     * returns the second argument, e.g. "Thing" for THING.
     */
    public static final IRI THING = Values.iri(NAMESPACE, "Thing");
    public static final IRI NOTHING = Values.iri(NAMESPACE, "Nothing");
    public static final IRI CLASS = Values.iri(NAMESPACE, "Class");
    public static final IRI OBJECTPROPERTY = Values.iri(NAMESPACE, "ObjectProperty");
    public static final IRI DATATYPEPROPERTY = Values.iri(NAMESPACE, "DatatypeProperty");
    public static final IRI ANNOTATIONPROPERTY = Values.iri(NAMESPACE, "AnnotationProperty");
    public static final IRI FUNCTIONALPROPERTY = Values.iri(NAMESPACE, "FunctionalProperty");
    public static final IRI INVERSEFUNCTIONALPROPERTY = Values.iri(NAMESPACE, "InverseFunctionalProperty");
    public static final IRI TRANSITIVEPROPERTY = Values.iri(NAMESPACE, "TransitiveProperty");
    public static final IRI SYMMETRICPROPERTY = Values.iri(NAMESPACE, "SymmetricProperty");
    /**
     * From here on, some Java names drop the "Property" suffix that the local names keep:
     * ASYMMETRIC is "AsymmetricProperty". Look a constant up by its string, not by guessing its
     * name.
     */
    public static final IRI ASYMMETRIC = Values.iri(NAMESPACE, "AsymmetricProperty");
    public static final IRI REFLEXIVE = Values.iri(NAMESPACE, "ReflexiveProperty");
    public static final IRI IRREFLEXIVE = Values.iri(NAMESPACE, "IrreflexiveProperty");
    public static final IRI NAMED_INDIVIDUAL = Values.iri(NAMESPACE, "NamedIndividual");
    public static final IRI ONTOLOGY = Values.iri(NAMESPACE, "Ontology");
    public static final IRI RESTRICTION = Values.iri(NAMESPACE, "Restriction");
    public static final IRI IMPORTS = Values.iri(NAMESPACE, "imports");
    public static final IRI SAMEAS = Values.iri(NAMESPACE, "sameAs");
    public static final IRI DIFFERENTFROM = Values.iri(NAMESPACE, "differentFrom");
    public static final IRI EQUIVALENTCLASS = Values.iri(NAMESPACE, "equivalentClass");
    public static final IRI EQUIVALENTPROPERTY = Values.iri(NAMESPACE, "equivalentProperty");
    public static final IRI DISJOINTWITH = Values.iri(NAMESPACE, "disjointWith");
    public static final IRI PROPERTY_DISJOINT_WITH = Values.iri(NAMESPACE, "propertyDisjointWith");
    public static final IRI INVERSEOF = Values.iri(NAMESPACE, "inverseOf");
    public static final IRI TOP_OBJECT_PROPERTY = Values.iri(NAMESPACE, "topObjectProperty");
    public static final IRI TOP_DATA_PROPERTY = Values.iri(NAMESPACE, "topDataProperty");
    public static final IRI BOTTOM_OBJECT_PROPERTY = Values.iri(NAMESPACE, "bottomObjectProperty");
    public static final IRI BOTTOM_DATA_PROPERTY = Values.iri(NAMESPACE, "bottomDataProperty");
    /**
     * Terms used on restriction nodes, which are typed with RESTRICTION.
     */
    public static final IRI ONPROPERTY = Values.iri(NAMESPACE, "onProperty");
    public static final IRI SOMEVALUESFROM = Values.iri(NAMESPACE, "someValuesFrom");
    public static final IRI ALLVALUESFROM = Values.iri(NAMESPACE, "allValuesFrom");
    public static final IRI HASVALUE = Values.iri(NAMESPACE, "hasValue");
    public static final IRI MINCARDINALITY = Values.iri(NAMESPACE, "minCardinality");
    public static final IRI MAXCARDINALITY = Values.iri(NAMESPACE, "maxCardinality");
    public static final IRI CARDINALITY = Values.iri(NAMESPACE, "cardinality");
    public static final IRI MIN_QUALIFIED_CARDINALITY = Values.iri(NAMESPACE, "minQualifiedCardinality");
    public static final IRI MAX_QUALIFIED_CARDINALITY = Values.iri(NAMESPACE, "maxQualifiedCardinality");
    public static final IRI QUALIFIED_CARDINALITY = Values.iri(NAMESPACE, "qualifiedCardinality");
    public static final IRI ONCLASS = Values.iri(NAMESPACE, "onClass");
    public static final IRI ONDATARANGE = Values.iri(NAMESPACE, "onDataRange");
    /**
     * Class constructors whose objects are RDF collections, which RDFLists.fromStatements can read
     * into a list of members.
     */
    public static final IRI INTERSECTIONOF = Values.iri(NAMESPACE, "intersectionOf");
    public static final IRI UNIONOF = Values.iri(NAMESPACE, "unionOf");
    public static final IRI COMPLEMENTOF = Values.iri(NAMESPACE, "complementOf");
    public static final IRI ONEOF = Values.iri(NAMESPACE, "oneOf");
    public static final IRI HAS_SELF = Values.iri(NAMESPACE, "hasSelf");
    public static final IRI PROPERTY_CHAIN_AXIOM = Values.iri(NAMESPACE, "propertyChainAxiom");
    public static final IRI HAS_KEY = Values.iri(NAMESPACE, "hasKey");
    /**
     * Annotation terms, in the same namespace as the rest.
     */
    public static final IRI VERSIONINFO = Values.iri(NAMESPACE, "versionInfo");
    public static final IRI DEPRECATED = Values.iri(NAMESPACE, "deprecated");

    /**
     * Blocks instantiation. The AssertionError also stops creation through reflection, since the
     * class only serves its static constants.
     */
    private OWL() {
        throw new AssertionError();
    }
}
