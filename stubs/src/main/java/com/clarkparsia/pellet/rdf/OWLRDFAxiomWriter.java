// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.rdf.OWLRDFAxiomWriter
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.query.SparqlWriter;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.*;
import com.clarkparsia.pellet.api.term.entity.*;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes axioms as RDF triples by the mapping of OWL 2 to RDF graphs; class expressions and lists become blank nodes. A
 * rule is written as the program stores one: a {@code rule:SPARQLRule} node whose {@code rule:content} is its text,
 * {@code IF { ... } THEN { ... }} (atoms of types and properties, with full IRIs).
 */
final class OWLRDFAxiomWriter implements RDFAxiomWriter {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";

    private static final String OWL = "http://www.w3.org/2002/07/owl#";

    private static final String RULE = "tag:drasator:api:rule:";

    private final OntologyWriterOptions.DeclarationHandling mDeclarations;

    OWLRDFAxiomWriter(final OntologyWriterOptions.DeclarationHandling theDeclarations) {
        mDeclarations = theDeclarations;
    }

    @Override
    public <T, N, R extends N, U extends R> void write(final Iterable<? extends Axiom> theAxioms, final RDFOutput<T, N, R, U> theOutput) {
        final Writer<T, N, R, U> aWriter = new Writer<>(theOutput);
        for (Axiom aAxiom : theAxioms) {
            if (aAxiom instanceof Declaration && mDeclarations == OntologyWriterOptions.DeclarationHandling.WRITE_NONE) {
                continue;
            }
            aWriter.axiom(aAxiom);
        }
        if (mDeclarations == OntologyWriterOptions.DeclarationHandling.WRITE_ALL) {
            for (NamedEntity aEntity : aWriter.mEntities) {
                aWriter.axiom(TermFactory.declaration(aEntity));
            }
        }
    }

    private static final class Writer<T, N, R extends N, U extends R> {

        private final RDFOutput<T, N, R, U> mOutput;

        private final AbstractRDFFactory<T, N, R, U> mFactory;

        private final Set<NamedEntity> mEntities = Sets.newLinkedHashSet();

        Writer(final RDFOutput<T, N, R, U> theOutput) {
            mOutput = theOutput;
            mFactory = theOutput.getFactory();
        }

        private U uri(final String theURI) {
            return mFactory.createPredicate(theURI);
        }

        private void triple(final R theSubject, final String thePredicate, final N theObject) {
            mOutput.add(mFactory.createTriple(theSubject, uri(thePredicate), theObject));
        }

        private void triple(final Term theSubject, final String thePredicate, final Term theObject) {
            triple(resource(theSubject), thePredicate, node(theObject));
        }

        private void type(final Term theSubject, final String theType) {
            triple(resource(theSubject), RDF + "type", uri(theType));
        }

        private R list(final Iterable<? extends Term> theTerms) {
            final List<Term> aTerms = Lists.newArrayList(theTerms);
            R aHead = uri(RDF + "nil");
            for (int i = aTerms.size() - 1; i >= 0; i--) {
                final R aCell = mFactory.createResource();
                triple(aCell, RDF + "first", node(aTerms.get(i)));
                triple(aCell, RDF + "rest", aHead);
                aHead = aCell;
            }
            return aHead;
        }

        private R resource(final Term theTerm) {
            final N aNode = node(theTerm);
            if (mFactory.isLiteral(aNode)) {
                throw new IllegalArgumentException("A literal where a resource is expected: " + theTerm);
            }
            @SuppressWarnings("unchecked")
            final R aResource = (R) aNode;
            return aResource;
        }

        N node(final Term theTerm) {
            if (theTerm instanceof NamedEntity) {
                mEntities.add((NamedEntity) theTerm);
                return uri(((NamedEntity) theTerm).getName());
            }
            if (theTerm instanceof Variable) {
                return mFactory.createVariable(((Variable) theTerm).getName());
            }
            if (theTerm instanceof AnonIndividual) {
                return mFactory.createResource();
            }
            if (theTerm instanceof Literal) {
                final Literal aLiteral = (Literal) theTerm;
                if (aLiteral.hasLanguage()) {
                    return mFactory.createPlainLiteral(aLiteral.getLexicalValue(), aLiteral.getLanguage());
                }
                return aLiteral.getDatatype() == null ? mFactory.createPlainLiteral(aLiteral.getLexicalValue())
                                                      : mFactory.createTypedLiteral(aLiteral.getLexicalValue(), aLiteral.getDatatype().getName());
            }
            final R aNode = mFactory.createResource();
            if (theTerm instanceof InverseObjectProperty) {
                triple(aNode, OWL + "inverseOf", node(((InverseObjectProperty) theTerm).getNamedProperty()));
            }
            else if (theTerm instanceof ObjectAnd || theTerm instanceof DataAnd) {
                if (theTerm instanceof ObjectAnd) {
                    triple(aNode, RDF + "type", uri(OWL + "Class"));
                }
                triple(aNode, OWL + "intersectionOf", list(((TermCollection<?>) theTerm).getArgs()));
            }
            else if (theTerm instanceof ObjectOr || theTerm instanceof DataOr) {
                triple(aNode, OWL + "unionOf", list(theTerm instanceof ObjectOr ? ((ObjectOr) theTerm).getArgs() : ((DataOr) theTerm).getArgs()));
            }
            else if (theTerm instanceof ObjectNot) {
                triple(aNode, OWL + "complementOf", node(((ObjectNot) theTerm).getArg()));
            }
            else if (theTerm instanceof DataNot) {
                triple(aNode, OWL + "datatypeComplementOf", node(((DataNot) theTerm).getArg()));
            }
            else if (theTerm instanceof OneOf) {
                triple(aNode, OWL + "oneOf", list(((OneOf<?>) theTerm).getArgs()));
            }
            else if (theTerm instanceof RestrictedDatatype) {
                final RestrictedDatatype aRestricted = (RestrictedDatatype) theTerm;
                triple(aNode, RDF + "type", uri(RDFS + "Datatype"));
                triple(aNode, OWL + "onDatatype", node(aRestricted.getDatatype()));
                final List<R> aFacets = Lists.newArrayList();
                for (Map.Entry<String, Literal> aFacet : aRestricted.getFacets().entrySet()) {
                    final R aFacetNode = mFactory.createResource();
                    triple(aFacetNode, aFacet.getKey(), node(aFacet.getValue()));
                    aFacets.add(aFacetNode);
                }
                R aHead = uri(RDF + "nil");
                for (int i = aFacets.size() - 1; i >= 0; i--) {
                    final R aCell = mFactory.createResource();
                    triple(aCell, RDF + "first", aFacets.get(i));
                    triple(aCell, RDF + "rest", aHead);
                    aHead = aCell;
                }
                triple(aNode, OWL + "withRestrictions", aHead);
            }
            else if (theTerm instanceof Restriction) {
                final Restriction aRestriction = (Restriction) theTerm;
                triple(aNode, RDF + "type", uri(OWL + "Restriction"));
                triple(aNode, OWL + "onProperty", node(aRestriction.getProperty()));
                if (theTerm instanceof SomeRestriction) {
                    triple(aNode, OWL + "someValuesFrom", node(((SomeRestriction) theTerm).getQualification()));
                }
                else if (theTerm instanceof AllRestriction) {
                    triple(aNode, OWL + "allValuesFrom", node(((AllRestriction) theTerm).getQualification()));
                }
                else if (theTerm instanceof HasValue) {
                    triple(aNode, OWL + "hasValue", node(((HasValue) theTerm).getValue()));
                }
                else if (theTerm instanceof ObjectSelf) {
                    triple(aNode, OWL + "hasSelf", mFactory.createTypedLiteral("true", "http://www.w3.org/2001/XMLSchema#boolean"));
                }
                else if (theTerm instanceof CardinalityRestriction) {
                    final CardinalityRestriction aCardinality = (CardinalityRestriction) theTerm;
                    final String aKind = theTerm instanceof MinCardinalityRestriction ? "minQualifiedCardinality"
                                         : theTerm instanceof MaxCardinalityRestriction ? "maxQualifiedCardinality" : "qualifiedCardinality";
                    triple(aNode, OWL + aKind, mFactory.createTypedLiteral(Integer.toString(aCardinality.getCardinality()),
                                                                           "http://www.w3.org/2001/XMLSchema#nonNegativeInteger"));
                    triple(aNode, OWL + (aCardinality.getQualification() instanceof Datatype ? "onDataRange" : "onClass"),
                           node(aCardinality.getQualification()));
                }
            }
            else {
                throw new IllegalArgumentException("No RDF for " + theTerm);
            }
            return aNode;
        }

        void axiom(final Axiom theAxiom) {
            if (theAxiom instanceof SubClassOf) {
                triple(((SubClassOf) theAxiom).getSub(), RDFS + "subClassOf", ((SubClassOf) theAxiom).getSuper());
            }
            else if (theAxiom instanceof EquivalentClasses) {
                pairs(((EquivalentClasses) theAxiom).getArgs(), OWL + "equivalentClass");
            }
            else if (theAxiom instanceof DisjointClasses) {
                final DisjointClasses aAxiom = (DisjointClasses) theAxiom;
                if (aAxiom.size() == 2) {
                    pairs(aAxiom.getArgs(), OWL + "disjointWith");
                }
                else {
                    final R aNode = mFactory.createResource();
                    triple(aNode, RDF + "type", uri(OWL + "AllDisjointClasses"));
                    triple(aNode, OWL + "members", list(aAxiom.getArgs()));
                }
            }
            else if (theAxiom instanceof DisjointUnion) {
                triple(resource(((DisjointUnion) theAxiom).getUnionClass()), OWL + "disjointUnionOf", list(((DisjointUnion) theAxiom).getArgs()));
            }
            else if (theAxiom instanceof SubObjectPropertyOf) {
                triple(((SubObjectPropertyOf) theAxiom).getSub(), RDFS + "subPropertyOf", ((SubObjectPropertyOf) theAxiom).getSuper());
            }
            else if (theAxiom instanceof SubDataPropertyOf) {
                triple(((SubDataPropertyOf) theAxiom).getSub(), RDFS + "subPropertyOf", ((SubDataPropertyOf) theAxiom).getSuper());
            }
            else if (theAxiom instanceof SubAnnotationPropertyOf) {
                triple(((SubAnnotationPropertyOf) theAxiom).getSub(), RDFS + "subPropertyOf", ((SubAnnotationPropertyOf) theAxiom).getSuper());
            }
            else if (theAxiom instanceof SubObjectPropertyChain) {
                triple(resource(((SubObjectPropertyChain) theAxiom).getSuper()), OWL + "propertyChainAxiom", list(((SubObjectPropertyChain) theAxiom).getSub()));
            }
            else if (theAxiom instanceof EquivalentObjectProperties) {
                pairs(((EquivalentObjectProperties) theAxiom).getArgs(), OWL + "equivalentProperty");
            }
            else if (theAxiom instanceof EquivalentDataProperties) {
                pairs(((EquivalentDataProperties) theAxiom).getArgs(), OWL + "equivalentProperty");
            }
            else if (theAxiom instanceof DisjointProperties) {
                pairs(((DisjointProperties) theAxiom).getArgs(), OWL + "propertyDisjointWith");
            }
            else if (theAxiom instanceof InverseProperties) {
                triple(((InverseProperties) theAxiom).getProperty(), OWL + "inverseOf", ((InverseProperties) theAxiom).getInverseProperty());
            }
            else if (theAxiom instanceof PropertyDomain) {
                triple(((PropertyDomain) theAxiom).getProperty(), RDFS + "domain", ((PropertyDomain) theAxiom).getDomain());
            }
            else if (theAxiom instanceof PropertyRange) {
                triple(((PropertyRange) theAxiom).getProperty(), RDFS + "range", ((PropertyRange) theAxiom).getRange());
            }
            else if (theAxiom instanceof AnnotationPropertyDomain) {
                triple(((AnnotationPropertyDomain) theAxiom).getProperty(), RDFS + "domain", ((AnnotationPropertyDomain) theAxiom).getDomain());
            }
            else if (theAxiom instanceof AnnotationPropertyRange) {
                triple(((AnnotationPropertyRange) theAxiom).getProperty(), RDFS + "range", ((AnnotationPropertyRange) theAxiom).getRange());
            }
            else if (theAxiom instanceof ObjectFunctional || theAxiom instanceof DataFunctional) {
                type(((PropertyAxiom) theAxiom).getProperty(), OWL + "FunctionalProperty");
            }
            else if (theAxiom instanceof ObjectInverseFunctional || theAxiom instanceof DataInverseFunctional) {
                type(((PropertyAxiom) theAxiom).getProperty(), OWL + "InverseFunctionalProperty");
            }
            else if (theAxiom instanceof Reflexive) {
                type(((Reflexive) theAxiom).getProperty(), OWL + "ReflexiveProperty");
            }
            else if (theAxiom instanceof Irreflexive) {
                type(((Irreflexive) theAxiom).getProperty(), OWL + "IrreflexiveProperty");
            }
            else if (theAxiom instanceof Symmetric) {
                type(((Symmetric) theAxiom).getProperty(), OWL + "SymmetricProperty");
            }
            else if (theAxiom instanceof Asymmetric) {
                type(((Asymmetric) theAxiom).getProperty(), OWL + "AsymmetricProperty");
            }
            else if (theAxiom instanceof Transitive) {
                type(((Transitive) theAxiom).getProperty(), OWL + "TransitiveProperty");
            }
            else if (theAxiom instanceof HasKey) {
                final List<Term> aKeys = Lists.newArrayList();
                aKeys.addAll(((HasKey) theAxiom).getObjectProperties());
                aKeys.addAll(((HasKey) theAxiom).getDataProperties());
                triple(resource(((HasKey) theAxiom).getKeyClass()), OWL + "hasKey", list(aKeys));
            }
            else if (theAxiom instanceof TypeAssertion) {
                triple(((TypeAssertion) theAxiom).getIndividual(), RDF + "type", ((TypeAssertion) theAxiom).getType());
            }
            else if (theAxiom instanceof PropertyAssertion) {
                final PropertyAssertion aAssertion = (PropertyAssertion) theAxiom;
                triple(resource(aAssertion.getSubject()), ((NamedEntity) aAssertion.getProperty()).getName(), node(aAssertion.getObject()));
            }
            else if (theAxiom instanceof NegativeObjectPropertyAssertion || theAxiom instanceof NegativeDataPropertyAssertion) {
                final R aNode = mFactory.createResource();
                triple(aNode, RDF + "type", uri(OWL + "NegativePropertyAssertion"));
                if (theAxiom instanceof NegativeObjectPropertyAssertion) {
                    final NegativeObjectPropertyAssertion aAssertion = (NegativeObjectPropertyAssertion) theAxiom;
                    triple(aNode, OWL + "sourceIndividual", node(aAssertion.getSubject()));
                    triple(aNode, OWL + "assertionProperty", node(aAssertion.getProperty()));
                    triple(aNode, OWL + "targetIndividual", node(aAssertion.getObject()));
                }
                else {
                    final NegativeDataPropertyAssertion aAssertion = (NegativeDataPropertyAssertion) theAxiom;
                    triple(aNode, OWL + "sourceIndividual", node(aAssertion.getSubject()));
                    triple(aNode, OWL + "assertionProperty", node(aAssertion.getProperty()));
                    triple(aNode, OWL + "targetValue", node(aAssertion.getObject()));
                }
            }
            else if (theAxiom instanceof SameIndividual) {
                pairs(((SameIndividual) theAxiom).getArgs(), OWL + "sameAs");
            }
            else if (theAxiom instanceof DifferentIndividuals) {
                pairs(((DifferentIndividuals) theAxiom).getArgs(), OWL + "differentFrom");
            }
            else if (theAxiom instanceof Declaration) {
                final NamedEntity aEntity = ((Declaration) theAxiom).getEntity();
                type(aEntity, aEntity instanceof NamedClass ? OWL + "Class"
                              : aEntity instanceof NamedObjectProperty ? OWL + "ObjectProperty"
                              : aEntity instanceof NamedDataProperty ? OWL + "DatatypeProperty"
                              : aEntity instanceof NamedAnnotationProperty ? OWL + "AnnotationProperty"
                              : aEntity instanceof NamedDatatype ? RDFS + "Datatype" : OWL + "NamedIndividual");
            }
            else if (theAxiom instanceof EntityAnnotation) {
                final EntityAnnotation aAnnotation = (EntityAnnotation) theAxiom;
                triple(resource(aAnnotation.getSubject()), ((NamedEntity) aAnnotation.getProperty()).getName(), node(aAnnotation.getObject()));
            }
            else if (theAxiom instanceof DatatypeDefinition) {
                triple(((DatatypeDefinition) theAxiom).getDatatype(), OWL + "equivalentClass", ((DatatypeDefinition) theAxiom).getDefinition());
            }
            else if (theAxiom instanceof Rule) {
                final R aNode = mFactory.createResource();
                triple(aNode, RDF + "type", uri(RULE + "SPARQLRule"));
                triple(aNode, RULE + "content", mFactory.createPlainLiteral("IF { " + atoms(((Rule) theAxiom).getBody()) + "} THEN { "
                                                                            + atoms(((Rule) theAxiom).getHead()) + "}"));
            }
            else {
                throw new IllegalArgumentException("No RDF for " + theAxiom);
            }
        }

        private String atoms(final Iterable<RuleAtom> theAtoms) {
            final StringBuilder aText = new StringBuilder();
            for (RuleAtom aAtom : theAtoms) {
                if (aAtom instanceof TypeAssertion) {
                    aText.append(text(((TypeAssertion) aAtom).getIndividual())).append(" a ").append(text(((TypeAssertion) aAtom).getType()));
                }
                else if (aAtom instanceof PropertyAssertion) {
                    final PropertyAssertion aAssertion = (PropertyAssertion) aAtom;
                    aText.append(text(aAssertion.getSubject())).append(' ').append(text(aAssertion.getProperty())).append(' ').append(text(aAssertion.getObject()));
                }
                else if (aAtom instanceof FilterAtom) {
                    aText.append("FILTER(").append(SparqlWriter.expression(((FilterAtom) aAtom).getValue())).append(')');
                }
                else if (aAtom instanceof BindAtom) {
                    aText.append("BIND(").append(SparqlWriter.expression(((BindAtom) aAtom).getValue())).append(" AS ")
                         .append(text(((BindAtom) aAtom).getVar())).append(')');
                }
                else {
                    throw new IllegalArgumentException("No RDF for " + aAtom);
                }
                aText.append(" . ");
            }
            return aText.toString();
        }

        private String text(final Term theTerm) {
            if (theTerm instanceof Variable) {
                return "?" + ((Variable) theTerm).getName();
            }
            if (theTerm instanceof NamedEntity) {
                return "<" + ((NamedEntity) theTerm).getName() + ">";
            }
            if (theTerm instanceof Literal) {
                final Literal aLiteral = (Literal) theTerm;
                final String aLabel = "\"" + aLiteral.getLexicalValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
                return aLiteral.hasLanguage() ? aLabel + "@" + aLiteral.getLanguage()
                                              : aLiteral.getDatatype() == null ? aLabel : aLabel + "^^<" + aLiteral.getDatatype().getName() + ">";
            }
            throw new IllegalArgumentException("No RDF for " + theTerm);
        }

        private void pairs(final Iterable<? extends Term> theArgs, final String thePredicate) {
            final List<Term> aArgs = Lists.newArrayList(theArgs);
            for (int i = 0; i + 1 < aArgs.size(); i++) {
                triple(aArgs.get(i), thePredicate, aArgs.get(i + 1));
            }
        }
    }
}
