// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.io.impl.TerpWriter
package com.clarkparsia.pellet.api.io.impl;

import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.*;
import com.clarkparsia.pellet.api.term.entity.*;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.selrobex.common.base.Options;
import com.selrobex.common.util.PrefixMapping;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

/**
 * Writes axioms in the Terp syntax: one Turtle statement a line, with class expressions in Manchester syntax, e.g.
 * {@code :Parent owl:equivalentClass (:Person and (:hasChild some :Person)) .}
 */
final class TerpWriter implements OntologyWriter {

    private static final String ANSI_KEYWORD = "\u001B[34m";

    private static final String ANSI_RESET = "\u001B[0m";

    private final PrefixMapping mPrefixes;

    private final boolean mAutoPrefixes;

    private final boolean mColor;

    TerpWriter(final Options theOptions) {
        mPrefixes = theOptions.get(OntologyWriterOptions.PREFIX_MAPPING);
        mAutoPrefixes = theOptions.get(OntologyWriterOptions.AUTO_GENERATE_PREFIXES);
        mColor = theOptions.get(OntologyWriterOptions.ANSI_COLOR);
    }

    @Override
    public void write(final Iterable<? extends Axiom> theAxioms, final Writer theWriter) throws IOException {
        for (Axiom aAxiom : theAxioms) {
            theWriter.write(axiom(aAxiom));
            theWriter.write("\n");
        }
        theWriter.flush();
    }

    private String keyword(final String theKeyword) {
        return mColor ? ANSI_KEYWORD + theKeyword + ANSI_RESET : theKeyword;
    }

    private String iri(final String theIRI) {
        final String aQName = mPrefixes == null ? null : mPrefixes.qname(theIRI, mAutoPrefixes);
        return aQName != null && !aQName.equals(theIRI) ? aQName : "<" + theIRI + ">";
    }

    private String statement(final Term theSubject, final String thePredicate, final Term theObject) {
        return term(theSubject) + " " + thePredicate + " " + term(theObject) + " .";
    }

    private String pairs(final Iterable<? extends Term> theArgs, final String thePredicate) {
        final List<String> aLines = Lists.newArrayList();
        final List<Term> aArgs = Lists.newArrayList(theArgs);
        for (int i = 0; i + 1 < aArgs.size(); i++) {
            aLines.add(statement(aArgs.get(i), thePredicate, aArgs.get(i + 1)));
        }
        return Joiner.on("\n").join(aLines);
    }

    private String list(final Iterable<? extends Term> theArgs) {
        final List<String> aTerms = Lists.newArrayList();
        for (Term aArg : theArgs) {
            aTerms.add(term(aArg));
        }
        return "(" + Joiner.on(" ").join(aTerms) + ")";
    }

    String axiom(final Axiom theAxiom) {
        if (theAxiom instanceof SubClassOf) {
            return statement(((SubClassOf) theAxiom).getSub(), "rdfs:subClassOf", ((SubClassOf) theAxiom).getSuper());
        }
        if (theAxiom instanceof EquivalentClasses) {
            return pairs(((EquivalentClasses) theAxiom).getArgs(), "owl:equivalentClass");
        }
        if (theAxiom instanceof DisjointClasses) {
            // more than two classes are disjoint pairwise, which a chain of owl:disjointWith does not say
            return ((DisjointClasses) theAxiom).getArgs().size() == 2 ? pairs(((DisjointClasses) theAxiom).getArgs(), "owl:disjointWith")
                   : "[] a owl:AllDisjointClasses ; owl:members " + list(((DisjointClasses) theAxiom).getArgs()) + " .";
        }
        if (theAxiom instanceof DisjointUnion) {
            return term(((DisjointUnion) theAxiom).getUnionClass()) + " owl:disjointUnionOf " + list(((DisjointUnion) theAxiom).getArgs()) + " .";
        }
        if (theAxiom instanceof SubObjectPropertyOf) {
            return statement(((SubObjectPropertyOf) theAxiom).getSub(), "rdfs:subPropertyOf", ((SubObjectPropertyOf) theAxiom).getSuper());
        }
        if (theAxiom instanceof SubDataPropertyOf) {
            return statement(((SubDataPropertyOf) theAxiom).getSub(), "rdfs:subPropertyOf", ((SubDataPropertyOf) theAxiom).getSuper());
        }
        if (theAxiom instanceof SubAnnotationPropertyOf) {
            return statement(((SubAnnotationPropertyOf) theAxiom).getSub(), "rdfs:subPropertyOf", ((SubAnnotationPropertyOf) theAxiom).getSuper());
        }
        if (theAxiom instanceof SubObjectPropertyChain) {
            return term(((SubObjectPropertyChain) theAxiom).getSuper()) + " owl:propertyChainAxiom " + list(((SubObjectPropertyChain) theAxiom).getSub()) + " .";
        }
        if (theAxiom instanceof EquivalentObjectProperties) {
            return pairs(((EquivalentObjectProperties) theAxiom).getArgs(), "owl:equivalentProperty");
        }
        if (theAxiom instanceof EquivalentDataProperties) {
            return pairs(((EquivalentDataProperties) theAxiom).getArgs(), "owl:equivalentProperty");
        }
        if (theAxiom instanceof DisjointProperties) {
            return ((DisjointProperties) theAxiom).getArgs().size() == 2 ? pairs(((DisjointProperties) theAxiom).getArgs(), "owl:propertyDisjointWith")
                   : "[] a owl:AllDisjointProperties ; owl:members " + list(((DisjointProperties) theAxiom).getArgs()) + " .";
        }
        if (theAxiom instanceof InverseProperties) {
            return statement(((InverseProperties) theAxiom).getProperty(), "owl:inverseOf", ((InverseProperties) theAxiom).getInverseProperty());
        }
        if (theAxiom instanceof PropertyDomain) {
            return statement(((PropertyDomain) theAxiom).getProperty(), "rdfs:domain", ((PropertyDomain) theAxiom).getDomain());
        }
        if (theAxiom instanceof PropertyRange) {
            return statement(((PropertyRange) theAxiom).getProperty(), "rdfs:range", ((PropertyRange) theAxiom).getRange());
        }
        if (theAxiom instanceof AnnotationPropertyDomain) {
            return statement(((AnnotationPropertyDomain) theAxiom).getProperty(), "rdfs:domain", ((AnnotationPropertyDomain) theAxiom).getDomain());
        }
        if (theAxiom instanceof AnnotationPropertyRange) {
            return statement(((AnnotationPropertyRange) theAxiom).getProperty(), "rdfs:range", ((AnnotationPropertyRange) theAxiom).getRange());
        }
        if (theAxiom instanceof ObjectFunctional || theAxiom instanceof DataFunctional) {
            return term(((PropertyAxiom) theAxiom).getProperty()) + " a owl:FunctionalProperty .";
        }
        if (theAxiom instanceof ObjectInverseFunctional || theAxiom instanceof DataInverseFunctional) {
            return term(((PropertyAxiom) theAxiom).getProperty()) + " a owl:InverseFunctionalProperty .";
        }
        if (theAxiom instanceof Reflexive) {
            return term(((Reflexive) theAxiom).getProperty()) + " a owl:ReflexiveProperty .";
        }
        if (theAxiom instanceof Irreflexive) {
            return term(((Irreflexive) theAxiom).getProperty()) + " a owl:IrreflexiveProperty .";
        }
        if (theAxiom instanceof Symmetric) {
            return term(((Symmetric) theAxiom).getProperty()) + " a owl:SymmetricProperty .";
        }
        if (theAxiom instanceof Asymmetric) {
            return term(((Asymmetric) theAxiom).getProperty()) + " a owl:AsymmetricProperty .";
        }
        if (theAxiom instanceof Transitive) {
            return term(((Transitive) theAxiom).getProperty()) + " a owl:TransitiveProperty .";
        }
        if (theAxiom instanceof HasKey) {
            final List<Term> aKeys = Lists.newArrayList();
            aKeys.addAll(((HasKey) theAxiom).getObjectProperties());
            aKeys.addAll(((HasKey) theAxiom).getDataProperties());
            return term(((HasKey) theAxiom).getKeyClass()) + " owl:hasKey " + list(aKeys) + " .";
        }
        if (theAxiom instanceof TypeAssertion) {
            return statement(((TypeAssertion) theAxiom).getIndividual(), "a", ((TypeAssertion) theAxiom).getType());
        }
        if (theAxiom instanceof PropertyAssertion) {
            final PropertyAssertion aAssertion = (PropertyAssertion) theAxiom;
            return statement(aAssertion.getSubject(), term(aAssertion.getProperty()), aAssertion.getObject());
        }
        if (theAxiom instanceof NegativeObjectPropertyAssertion) {
            final NegativeObjectPropertyAssertion aAssertion = (NegativeObjectPropertyAssertion) theAxiom;
            return statement(aAssertion.getSubject(), keyword("not") + " " + term(aAssertion.getProperty()), aAssertion.getObject());
        }
        if (theAxiom instanceof NegativeDataPropertyAssertion) {
            final NegativeDataPropertyAssertion aAssertion = (NegativeDataPropertyAssertion) theAxiom;
            return statement(aAssertion.getSubject(), keyword("not") + " " + term(aAssertion.getProperty()), aAssertion.getObject());
        }
        if (theAxiom instanceof SameIndividual) {
            return pairs(((SameIndividual) theAxiom).getArgs(), "owl:sameAs");
        }
        if (theAxiom instanceof DifferentIndividuals) {
            return pairs(((DifferentIndividuals) theAxiom).getArgs(), "owl:differentFrom");
        }
        if (theAxiom instanceof Declaration) {
            final NamedEntity aEntity = ((Declaration) theAxiom).getEntity();
            return term(aEntity) + " a " + declaredType(aEntity) + " .";
        }
        if (theAxiom instanceof EntityAnnotation) {
            final EntityAnnotation aAnnotation = (EntityAnnotation) theAxiom;
            return statement(aAnnotation.getSubject(), term(aAnnotation.getProperty()), aAnnotation.getObject());
        }
        if (theAxiom instanceof DatatypeDefinition) {
            return statement(((DatatypeDefinition) theAxiom).getDatatype(), "owl:equivalentClass", ((DatatypeDefinition) theAxiom).getDefinition());
        }
        if (theAxiom instanceof Rule) {
            return "[" + keyword("IF") + " " + atoms(((Rule) theAxiom).getBody()) + " " + keyword("THEN") + " " + atoms(((Rule) theAxiom).getHead()) + "] .";
        }
        return theAxiom.toString();
    }

    private String atoms(final Iterable<RuleAtom> theAtoms) {
        final List<String> aAtoms = Lists.newArrayList();
        for (RuleAtom aAtom : theAtoms) {
            aAtoms.add(aAtom instanceof Axiom ? axiom((Axiom) aAtom) : aAtom.toString());
        }
        return "{ " + Joiner.on(" ").join(aAtoms) + " }";
    }

    private static String declaredType(final NamedEntity theEntity) {
        if (theEntity instanceof NamedClass) {
            return "owl:Class";
        }
        if (theEntity instanceof NamedObjectProperty) {
            return "owl:ObjectProperty";
        }
        if (theEntity instanceof NamedDataProperty) {
            return "owl:DatatypeProperty";
        }
        if (theEntity instanceof NamedAnnotationProperty) {
            return "owl:AnnotationProperty";
        }
        if (theEntity instanceof NamedDatatype) {
            return "rdfs:Datatype";
        }
        return "owl:NamedIndividual";
    }

    String term(final Term theTerm) {
        if (theTerm instanceof Variable) {
            return "?" + ((Variable) theTerm).getName();
        }
        if (theTerm instanceof AnonIndividual) {
            return "_:" + ((AnonIndividual) theTerm).getName();
        }
        if (theTerm instanceof Literal) {
            final Literal aLiteral = (Literal) theTerm;
            final String aLexical = "\"" + aLiteral.getLexicalValue().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            if (aLiteral.hasLanguage()) {
                return aLexical + "@" + aLiteral.getLanguage();
            }
            return aLiteral.getDatatype() == null || aLiteral.getDatatype().getName().endsWith("#string")
                   ? aLexical : aLexical + "^^" + iri(aLiteral.getDatatype().getName());
        }
        if (theTerm instanceof NamedTerm) {
            return iri(((NamedTerm) theTerm).getName());
        }
        if (theTerm instanceof InverseObjectProperty) {
            return "(" + keyword("inverse") + " " + term(((InverseObjectProperty) theTerm).getNamedProperty()) + ")";
        }
        if (theTerm instanceof ObjectAnd) {
            return join(((ObjectAnd) theTerm).getArgs(), "and");
        }
        if (theTerm instanceof ObjectOr) {
            return join(((ObjectOr) theTerm).getArgs(), "or");
        }
        if (theTerm instanceof DataAnd) {
            return join(((DataAnd) theTerm).getArgs(), "and");
        }
        if (theTerm instanceof DataOr) {
            return join(((DataOr) theTerm).getArgs(), "or");
        }
        if (theTerm instanceof ObjectNot) {
            return "(" + keyword("not") + " " + term(((ObjectNot) theTerm).getArg()) + ")";
        }
        if (theTerm instanceof DataNot) {
            return "(" + keyword("not") + " " + term(((DataNot) theTerm).getArg()) + ")";
        }
        if (theTerm instanceof OneOf) {
            final List<String> aArgs = Lists.newArrayList();
            for (Object aArg : ((OneOf<?>) theTerm).getArgs()) {
                aArgs.add(term((Term) aArg));
            }
            return "{" + Joiner.on(", ").join(aArgs) + "}";
        }
        if (theTerm instanceof CardinalityRestriction) {
            final CardinalityRestriction aRestriction = (CardinalityRestriction) theTerm;
            final String aKind = theTerm instanceof MinCardinalityRestriction ? "min" : theTerm instanceof MaxCardinalityRestriction ? "max" : "exactly";
            return "(" + term(aRestriction.getProperty()) + " " + keyword(aKind) + " " + aRestriction.getCardinality() + " " + term(aRestriction.getQualification()) + ")";
        }
        if (theTerm instanceof SomeRestriction) {
            return "(" + term(((SomeRestriction) theTerm).getProperty()) + " " + keyword("some") + " " + term(((SomeRestriction) theTerm).getQualification()) + ")";
        }
        if (theTerm instanceof AllRestriction) {
            return "(" + term(((AllRestriction) theTerm).getProperty()) + " " + keyword("only") + " " + term(((AllRestriction) theTerm).getQualification()) + ")";
        }
        if (theTerm instanceof HasValue) {
            return "(" + term(((HasValue) theTerm).getProperty()) + " " + keyword("value") + " " + term(((HasValue) theTerm).getValue()) + ")";
        }
        if (theTerm instanceof ObjectSelf) {
            return "(" + term(((ObjectSelf) theTerm).getProperty()) + " " + keyword("Self") + ")";
        }
        if (theTerm instanceof RestrictedDatatype) {
            final RestrictedDatatype aRestricted = (RestrictedDatatype) theTerm;
            final List<String> aFacets = Lists.newArrayList();
            for (Map.Entry<String, Literal> aFacet : aRestricted.getFacets().entrySet()) {
                aFacets.add(iri(aFacet.getKey()) + " " + term(aFacet.getValue()));
            }
            return term(aRestricted.getDatatype()) + "[" + Joiner.on(", ").join(aFacets) + "]";
        }
        return theTerm.toString();
    }

    private String join(final Iterable<? extends Term> theArgs, final String theKeyword) {
        final List<String> aArgs = Lists.newArrayList();
        for (Term aArg : theArgs) {
            aArgs.add(term(aArg));
        }
        return "(" + Joiner.on(" " + keyword(theKeyword) + " ").join(aArgs) + ")";
    }
}
