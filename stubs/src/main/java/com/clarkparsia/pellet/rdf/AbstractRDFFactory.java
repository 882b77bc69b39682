// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.AbstractRDFFactory
package com.clarkparsia.pellet.rdf;

/**
 * Creates and takes apart the triples and nodes of one RDF library, so that RDF can be read and written whatever the
 * library.
 *
 * @param <T> triples
 * @param <N> nodes
 * @param <R> resources (subjects)
 * @param <U> URIs (predicates)
 */
public abstract class AbstractRDFFactory<T, N, R extends N, U extends R> {

    private volatile Vocabulary<U> mVocabulary;

    public abstract N createPlainLiteral(String theLexicalValue);

    public abstract N createPlainLiteral(String theLexicalValue, String theLanguage);

    public abstract N createTypedLiteral(String theLexicalValue, String theDatatypeURI);

    public abstract U createPredicate(String theURI);

    /**
     * @return a new blank node
     */
    public abstract R createResource();

    public abstract R createResource(String theURI);

    public abstract R createVariable(String theName);

    public abstract T createTriple(R theSubject, U thePredicate, N theObject);

    public abstract R getTripleSubject(T theTriple);

    public abstract U getTriplePredicate(T theTriple);

    public abstract N getTripleObject(T theTriple);

    /**
     * @return the URI of a URI node, the lexical value of a literal, the ID of a blank node
     */
    public abstract String getLabel(N theNode);

    public abstract String getLiteralDatatype(N theNode);

    /**
     * @return the language of a literal, null if it has none
     */
    public abstract String getLiteralLanguage(N theNode);

    public abstract boolean isBlank(N theNode);

    public abstract boolean isLiteral(N theNode);

    public abstract boolean isURI(N theNode);

    public abstract boolean isVariable(N theNode);

    /**
     * @return the OWL and SPARQL-DL vocabulary as nodes of this factory
     */
    public Vocabulary<U> getVocabulary() {
        if (mVocabulary == null) {
            mVocabulary = new Vocabulary<>(this::createPredicate);
        }
        return mVocabulary;
    }

    /**
     * @return the node of this factory for the vocabulary term
     */
    public U getPredicate(final RDFTerm theTerm) {
        return createPredicate(theTerm.getURI());
    }

    /**
     * A term of the vocabulary with its node.
     */
    public static final class VocabularyTerm<U> {

        private final RDFTerm mTerm;

        private final U mNode;

        VocabularyTerm(final RDFTerm theTerm, final U theNode) {
            mTerm = theTerm;
            mNode = theNode;
        }

        public RDFTerm getTerm() {
            return mTerm;
        }

        public U getNode() {
            return mNode;
        }
    }

    /**
     * The vocabulary as nodes of a factory.
     */
    public static final class Vocabulary<U> {

        public final VocabularyTerm<U> RDF_type;

        public final VocabularyTerm<U> RDFS_subClassOf;

        public final VocabularyTerm<U> RDFS_subPropertyOf;

        public final VocabularyTerm<U> RDFS_domain;

        public final VocabularyTerm<U> RDFS_range;

        public final VocabularyTerm<U> OWL_equivalentClass;

        public final VocabularyTerm<U> OWL_equivalentProperty;

        public final VocabularyTerm<U> OWL_disjointWith;

        public final VocabularyTerm<U> OWL_inverseOf;

        public final VocabularyTerm<U> OWL_sameAs;

        public final VocabularyTerm<U> OWL_differentFrom;

        public final VocabularyTerm<U> OWL2_propertyDisjointWith;

        public final VocabularyTerm<U> SPARQL_directType;

        public final VocabularyTerm<U> SPARQL_directSubClassOf;

        public final VocabularyTerm<U> SPARQL_strictSubClassOf;

        public final VocabularyTerm<U> SPARQL_directSubPropertyOf;

        public final VocabularyTerm<U> SPARQL_strictSubPropertyOf;

        Vocabulary(final java.util.function.Function<String, U> theFactory) {
            RDF_type = new VocabularyTerm<>(RDFTerm.RDF_type, theFactory.apply(RDFTerm.RDF_type.getURI()));
            RDFS_subClassOf = new VocabularyTerm<>(RDFTerm.RDFS_subClassOf, theFactory.apply(RDFTerm.RDFS_subClassOf.getURI()));
            RDFS_subPropertyOf = new VocabularyTerm<>(RDFTerm.RDFS_subPropertyOf, theFactory.apply(RDFTerm.RDFS_subPropertyOf.getURI()));
            RDFS_domain = new VocabularyTerm<>(RDFTerm.RDFS_domain, theFactory.apply(RDFTerm.RDFS_domain.getURI()));
            RDFS_range = new VocabularyTerm<>(RDFTerm.RDFS_range, theFactory.apply(RDFTerm.RDFS_range.getURI()));
            OWL_equivalentClass = new VocabularyTerm<>(RDFTerm.OWL_equivalentClass, theFactory.apply(RDFTerm.OWL_equivalentClass.getURI()));
            OWL_equivalentProperty = new VocabularyTerm<>(RDFTerm.OWL_equivalentProperty, theFactory.apply(RDFTerm.OWL_equivalentProperty.getURI()));
            OWL_disjointWith = new VocabularyTerm<>(RDFTerm.OWL_disjointWith, theFactory.apply(RDFTerm.OWL_disjointWith.getURI()));
            OWL_inverseOf = new VocabularyTerm<>(RDFTerm.OWL_inverseOf, theFactory.apply(RDFTerm.OWL_inverseOf.getURI()));
            OWL_sameAs = new VocabularyTerm<>(RDFTerm.OWL_sameAs, theFactory.apply(RDFTerm.OWL_sameAs.getURI()));
            OWL_differentFrom = new VocabularyTerm<>(RDFTerm.OWL_differentFrom, theFactory.apply(RDFTerm.OWL_differentFrom.getURI()));
            OWL2_propertyDisjointWith = new VocabularyTerm<>(RDFTerm.OWL2_propertyDisjointWith, theFactory.apply(RDFTerm.OWL2_propertyDisjointWith.getURI()));
            SPARQL_directType = new VocabularyTerm<>(RDFTerm.SPARQL_directType, theFactory.apply(RDFTerm.SPARQL_directType.getURI()));
            SPARQL_directSubClassOf = new VocabularyTerm<>(RDFTerm.SPARQL_directSubClassOf, theFactory.apply(RDFTerm.SPARQL_directSubClassOf.getURI()));
            SPARQL_strictSubClassOf = new VocabularyTerm<>(RDFTerm.SPARQL_strictSubClassOf, theFactory.apply(RDFTerm.SPARQL_strictSubClassOf.getURI()));
            SPARQL_directSubPropertyOf = new VocabularyTerm<>(RDFTerm.SPARQL_directSubPropertyOf, theFactory.apply(RDFTerm.SPARQL_directSubPropertyOf.getURI()));
            SPARQL_strictSubPropertyOf = new VocabularyTerm<>(RDFTerm.SPARQL_strictSubPropertyOf, theFactory.apply(RDFTerm.SPARQL_strictSubPropertyOf.getURI()));
        }
    }
}
