// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.RDFTerm
package com.clarkparsia.pellet.rdf;

/**
 * The RDF vocabulary of OWL 2 and of the SPARQL-DL query predicates.
 */
public enum RDFTerm {

    RDF_type(Namespaces.RDF, "type"),
    RDFS_subClassOf(Namespaces.RDFS, "subClassOf"),
    RDFS_subPropertyOf(Namespaces.RDFS, "subPropertyOf"),
    RDFS_domain(Namespaces.RDFS, "domain"),
    RDFS_range(Namespaces.RDFS, "range"),
    OWL_Class(Namespaces.OWL, "Class"),
    OWL_ObjectProperty(Namespaces.OWL, "ObjectProperty"),
    OWL_DatatypeProperty(Namespaces.OWL, "DatatypeProperty"),
    OWL_AnnotationProperty(Namespaces.OWL, "AnnotationProperty"),
    OWL_equivalentClass(Namespaces.OWL, "equivalentClass"),
    OWL_equivalentProperty(Namespaces.OWL, "equivalentProperty"),
    OWL_disjointWith(Namespaces.OWL, "disjointWith"),
    OWL_inverseOf(Namespaces.OWL, "inverseOf"),
    OWL_sameAs(Namespaces.OWL, "sameAs"),
    OWL_differentFrom(Namespaces.OWL, "differentFrom"),
    OWL_FunctionalProperty(Namespaces.OWL, "FunctionalProperty"),
    OWL_InverseFunctionalProperty(Namespaces.OWL, "InverseFunctionalProperty"),
    OWL_SymmetricProperty(Namespaces.OWL, "SymmetricProperty"),
    OWL_TransitiveProperty(Namespaces.OWL, "TransitiveProperty"),
    OWL2_AsymmetricProperty(Namespaces.OWL, "AsymmetricProperty"),
    OWL2_ReflexiveProperty(Namespaces.OWL, "ReflexiveProperty"),
    OWL2_IrreflexiveProperty(Namespaces.OWL, "IrreflexiveProperty"),
    OWL2_propertyDisjointWith(Namespaces.OWL, "propertyDisjointWith"),
    SPARQL_directType(Namespaces.SPARQL_DL, "directType"),
    SPARQL_directSubClassOf(Namespaces.SPARQL_DL, "directSubClassOf"),
    SPARQL_strictSubClassOf(Namespaces.SPARQL_DL, "strictSubClassOf"),
    SPARQL_directSubPropertyOf(Namespaces.SPARQL_DL, "directSubPropertyOf"),
    SPARQL_strictSubPropertyOf(Namespaces.SPARQL_DL, "strictSubPropertyOf");

    private final String mURI;

    RDFTerm(final String theNamespace, final String theLocalName) {
        mURI = theNamespace + theLocalName;
    }

    public String getURI() {
        return mURI;
    }

    /**
     * @return the term of the given URI, or null if none has it
     */
    public static RDFTerm forURI(final String theURI) {
        for (RDFTerm aTerm : values()) {
            if (aTerm.mURI.equals(theURI)) {
                return aTerm;
            }
        }
        return null;
    }

    private static final class Namespaces {
        static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
        static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";
        static final String OWL = "http://www.w3.org/2002/07/owl#";
        static final String SPARQL_DL = "urn:x-sparql-dl:";
    }
}
