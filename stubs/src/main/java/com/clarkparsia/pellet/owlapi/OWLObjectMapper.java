// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.owlapi.OWLObjectMapper
package com.clarkparsia.pellet.owlapi;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.*;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.semanticweb.owlapi.model.*;

/**
 * Maps OWL API axioms, class expressions, data ranges, properties and individuals to Pellet API terms, and records the
 * named entities it meets. Objects without a Pellet API term (SWRL rules, unsupported facets) map to null.
 */
public class OWLObjectMapper implements Function<OWLObject, Object> {

    private final Set<NamedEntity> mNamedEntities = Sets.newLinkedHashSet();

    /**
     * @return the named entities met by the mapping so far
     */
    public Set<NamedEntity> getNamedEntites() {
        return mNamedEntities;
    }

    @Override
    public Object apply(final OWLObject theObject) {
        if (theObject instanceof OWLAxiom) {
            return axiom((OWLAxiom) theObject);
        }
        if (theObject instanceof OWLClassExpression) {
            return classExpression((OWLClassExpression) theObject);
        }
        if (theObject instanceof OWLDataRange) {
            return dataRange((OWLDataRange) theObject);
        }
        if (theObject instanceof OWLObjectPropertyExpression) {
            return objectProperty((OWLObjectPropertyExpression) theObject);
        }
        if (theObject instanceof OWLDataPropertyExpression) {
            return dataProperty((OWLDataPropertyExpression) theObject);
        }
        if (theObject instanceof OWLIndividual) {
            return individual((OWLIndividual) theObject);
        }
        if (theObject instanceof OWLLiteral) {
            return literal((OWLLiteral) theObject);
        }
        return null;
    }

    private <T extends NamedEntity> T named(final T theEntity) {
        mNamedEntities.add(theEntity);
        return theEntity;
    }

    private Axiom axiom(final OWLAxiom theAxiom) {
        try {
            return mapAxiom(theAxiom);
        }
        catch (UnmappableException e) {
            return null;
        }
    }

    private Axiom mapAxiom(final OWLAxiom theAxiom) {
        if (theAxiom instanceof OWLSubClassOfAxiom) {
            final OWLSubClassOfAxiom aAxiom = (OWLSubClassOfAxiom) theAxiom;
            return TermFactory.subClassOf(classExpression(aAxiom.getSubClass()), classExpression(aAxiom.getSuperClass()));
        }
        if (theAxiom instanceof OWLEquivalentClassesAxiom) {
            return TermFactory.equivalentClasses(classExpressions(((OWLEquivalentClassesAxiom) theAxiom).getClassExpressions()));
        }
        if (theAxiom instanceof OWLDisjointClassesAxiom) {
            return TermFactory.disjointClasses(classExpressions(((OWLDisjointClassesAxiom) theAxiom).getClassExpressions()));
        }
        if (theAxiom instanceof OWLDisjointUnionAxiom) {
            final OWLDisjointUnionAxiom aAxiom = (OWLDisjointUnionAxiom) theAxiom;
            return TermFactory.disjointUnion((NamedClass) classExpression(aAxiom.getOWLClass()), ImmutableSet.copyOf(classExpressions(aAxiom.getClassExpressions())));
        }
        if (theAxiom instanceof OWLSubObjectPropertyOfAxiom) {
            final OWLSubObjectPropertyOfAxiom aAxiom = (OWLSubObjectPropertyOfAxiom) theAxiom;
            return TermFactory.subObjectPropertyOf(objectProperty(aAxiom.getSubProperty()), objectProperty(aAxiom.getSuperProperty()));
        }
        if (theAxiom instanceof OWLSubDataPropertyOfAxiom) {
            final OWLSubDataPropertyOfAxiom aAxiom = (OWLSubDataPropertyOfAxiom) theAxiom;
            return TermFactory.subDataPropertyOf(dataProperty(aAxiom.getSubProperty()), dataProperty(aAxiom.getSuperProperty()));
        }
        if (theAxiom instanceof OWLSubAnnotationPropertyOfAxiom) {
            final OWLSubAnnotationPropertyOfAxiom aAxiom = (OWLSubAnnotationPropertyOfAxiom) theAxiom;
            return TermFactory.subAnnotationPropertyOf(annotationProperty(aAxiom.getSubProperty()), annotationProperty(aAxiom.getSuperProperty()));
        }
        if (theAxiom instanceof OWLSubPropertyChainOfAxiom) {
            final OWLSubPropertyChainOfAxiom aAxiom = (OWLSubPropertyChainOfAxiom) theAxiom;
            final List<ObjectProperty> aChain = Lists.newArrayList();
            for (OWLObjectPropertyExpression aProperty : aAxiom.getPropertyChain()) {
                aChain.add(objectProperty(aProperty));
            }
            return TermFactory.subPropertyChain(aChain, objectProperty(aAxiom.getSuperProperty()));
        }
        if (theAxiom instanceof OWLEquivalentObjectPropertiesAxiom) {
            return TermFactory.equivalentObjectProperties(objectProperties(((OWLEquivalentObjectPropertiesAxiom) theAxiom).getProperties()));
        }
        if (theAxiom instanceof OWLEquivalentDataPropertiesAxiom) {
            return TermFactory.equivalentDataProperties(dataProperties(((OWLEquivalentDataPropertiesAxiom) theAxiom).getProperties()));
        }
        if (theAxiom instanceof OWLDisjointObjectPropertiesAxiom) {
            return TermFactory.disjointObjectProperties(objectProperties(((OWLDisjointObjectPropertiesAxiom) theAxiom).getProperties()));
        }
        if (theAxiom instanceof OWLDisjointDataPropertiesAxiom) {
            return TermFactory.disjointDataProperties(dataProperties(((OWLDisjointDataPropertiesAxiom) theAxiom).getProperties()));
        }
        if (theAxiom instanceof OWLInverseObjectPropertiesAxiom) {
            final OWLInverseObjectPropertiesAxiom aAxiom = (OWLInverseObjectPropertiesAxiom) theAxiom;
            return TermFactory.inverseProperties(objectProperty(aAxiom.getFirstProperty()), objectProperty(aAxiom.getSecondProperty()));
        }
        if (theAxiom instanceof OWLObjectPropertyDomainAxiom) {
            final OWLObjectPropertyDomainAxiom aAxiom = (OWLObjectPropertyDomainAxiom) theAxiom;
            return TermFactory.domain(objectProperty(aAxiom.getProperty()), classExpression(aAxiom.getDomain()));
        }
        if (theAxiom instanceof OWLObjectPropertyRangeAxiom) {
            final OWLObjectPropertyRangeAxiom aAxiom = (OWLObjectPropertyRangeAxiom) theAxiom;
            return TermFactory.range(objectProperty(aAxiom.getProperty()), classExpression(aAxiom.getRange()));
        }
        if (theAxiom instanceof OWLDataPropertyDomainAxiom) {
            final OWLDataPropertyDomainAxiom aAxiom = (OWLDataPropertyDomainAxiom) theAxiom;
            return TermFactory.domain(dataProperty(aAxiom.getProperty()), classExpression(aAxiom.getDomain()));
        }
        if (theAxiom instanceof OWLDataPropertyRangeAxiom) {
            final OWLDataPropertyRangeAxiom aAxiom = (OWLDataPropertyRangeAxiom) theAxiom;
            return TermFactory.range(dataProperty(aAxiom.getProperty()), dataRange(aAxiom.getRange()));
        }
        if (theAxiom instanceof OWLAnnotationPropertyDomainAxiom) {
            final OWLAnnotationPropertyDomainAxiom aAxiom = (OWLAnnotationPropertyDomainAxiom) theAxiom;
            return TermFactory.annotationDomain(annotationProperty(aAxiom.getProperty()), named(TermFactory.namedClass(aAxiom.getDomain().toString())));
        }
        if (theAxiom instanceof OWLAnnotationPropertyRangeAxiom) {
            final OWLAnnotationPropertyRangeAxiom aAxiom = (OWLAnnotationPropertyRangeAxiom) theAxiom;
            return TermFactory.annotationRange(annotationProperty(aAxiom.getProperty()), named(TermFactory.namedClass(aAxiom.getRange().toString())));
        }
        if (theAxiom instanceof OWLFunctionalObjectPropertyAxiom) {
            return TermFactory.functional(objectProperty(((OWLFunctionalObjectPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLFunctionalDataPropertyAxiom) {
            return TermFactory.functional(dataProperty(((OWLFunctionalDataPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLInverseFunctionalObjectPropertyAxiom) {
            return TermFactory.inverseFunctional(objectProperty(((OWLInverseFunctionalObjectPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLReflexiveObjectPropertyAxiom) {
            return TermFactory.reflexive(objectProperty(((OWLReflexiveObjectPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLIrreflexiveObjectPropertyAxiom) {
            return TermFactory.irreflexive(objectProperty(((OWLIrreflexiveObjectPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLSymmetricObjectPropertyAxiom) {
            return TermFactory.symmetric(objectProperty(((OWLSymmetricObjectPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLAsymmetricObjectPropertyAxiom) {
            return TermFactory.asymmetric(objectProperty(((OWLAsymmetricObjectPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLTransitiveObjectPropertyAxiom) {
            return TermFactory.transitive(objectProperty(((OWLTransitiveObjectPropertyAxiom) theAxiom).getProperty()));
        }
        if (theAxiom instanceof OWLHasKeyAxiom) {
            final OWLHasKeyAxiom aAxiom = (OWLHasKeyAxiom) theAxiom;
            return TermFactory.hasKey(classExpression(aAxiom.getClassExpression()), ImmutableSet.copyOf(objectProperties(aAxiom.getObjectPropertyExpressions())),
                                      ImmutableSet.copyOf(dataProperties(aAxiom.getDataPropertyExpressions())));
        }
        if (theAxiom instanceof OWLClassAssertionAxiom) {
            final OWLClassAssertionAxiom aAxiom = (OWLClassAssertionAxiom) theAxiom;
            return TermFactory.type(individual(aAxiom.getIndividual()), classExpression(aAxiom.getClassExpression()));
        }
        if (theAxiom instanceof OWLObjectPropertyAssertionAxiom) {
            final OWLObjectPropertyAssertionAxiom aAxiom = (OWLObjectPropertyAssertionAxiom) theAxiom;
            return TermFactory.assertion(individual(aAxiom.getSubject()), objectProperty(aAxiom.getProperty()), individual(aAxiom.getObject()));
        }
        if (theAxiom instanceof OWLDataPropertyAssertionAxiom) {
            final OWLDataPropertyAssertionAxiom aAxiom = (OWLDataPropertyAssertionAxiom) theAxiom;
            return TermFactory.assertion(individual(aAxiom.getSubject()), dataProperty(aAxiom.getProperty()), literal(aAxiom.getObject()));
        }
        if (theAxiom instanceof OWLNegativeObjectPropertyAssertionAxiom) {
            final OWLNegativeObjectPropertyAssertionAxiom aAxiom = (OWLNegativeObjectPropertyAssertionAxiom) theAxiom;
            return TermFactory.negativeAssertion(individual(aAxiom.getSubject()), objectProperty(aAxiom.getProperty()), individual(aAxiom.getObject()));
        }
        if (theAxiom instanceof OWLNegativeDataPropertyAssertionAxiom) {
            final OWLNegativeDataPropertyAssertionAxiom aAxiom = (OWLNegativeDataPropertyAssertionAxiom) theAxiom;
            return TermFactory.negativeAssertion(individual(aAxiom.getSubject()), dataProperty(aAxiom.getProperty()), literal(aAxiom.getObject()));
        }
        if (theAxiom instanceof OWLSameIndividualAxiom) {
            return TermFactory.sameAs(individuals(((OWLSameIndividualAxiom) theAxiom).getIndividuals()));
        }
        if (theAxiom instanceof OWLDifferentIndividualsAxiom) {
            return TermFactory.differentFrom(individuals(((OWLDifferentIndividualsAxiom) theAxiom).getIndividuals()));
        }
        if (theAxiom instanceof OWLDeclarationAxiom) {
            final OWLEntity aEntity = ((OWLDeclarationAxiom) theAxiom).getEntity();
            final NamedEntity aNamed = entity(aEntity);
            return aNamed == null ? null : TermFactory.declaration(aNamed);
        }
        if (theAxiom instanceof OWLAnnotationAssertionAxiom) {
            final OWLAnnotationAssertionAxiom aAxiom = (OWLAnnotationAssertionAxiom) theAxiom;
            final Entity aSubject = aAxiom.getSubject() instanceof IRI
                                    ? TermFactory.namedIndividual(aAxiom.getSubject().toString())
                                    : TermFactory.anonymousIndividual(aAxiom.getSubject().toString());
            final OWLAnnotationValue aValue = aAxiom.getValue();
            final Entity aObject = aValue instanceof OWLLiteral ? literal((OWLLiteral) aValue)
                                   : aValue instanceof IRI ? TermFactory.namedIndividual(aValue.toString())
                                   : TermFactory.anonymousIndividual(aValue.toString());
            return TermFactory.annotation(aSubject, annotationProperty(aAxiom.getProperty()), aObject);
        }
        if (theAxiom instanceof OWLDatatypeDefinitionAxiom) {
            final OWLDatatypeDefinitionAxiom aAxiom = (OWLDatatypeDefinitionAxiom) theAxiom;
            return TermFactory.datatypeDefinition((NamedDatatype) dataRange(aAxiom.getDatatype()), dataRange(aAxiom.getDataRange()));
        }
        return null;
    }

    private NamedEntity entity(final OWLEntity theEntity) {
        if (theEntity instanceof OWLClass) {
            return (NamedClass) classExpression((OWLClass) theEntity);
        }
        if (theEntity instanceof OWLObjectProperty) {
            return (NamedObjectProperty) objectProperty((OWLObjectProperty) theEntity);
        }
        if (theEntity instanceof OWLDataProperty) {
            return (NamedDataProperty) dataProperty((OWLDataProperty) theEntity);
        }
        if (theEntity instanceof OWLAnnotationProperty) {
            return (NamedAnnotationProperty) annotationProperty((OWLAnnotationProperty) theEntity);
        }
        if (theEntity instanceof OWLDatatype) {
            return (NamedDatatype) dataRange((OWLDatatype) theEntity);
        }
        if (theEntity instanceof OWLNamedIndividual) {
            return (NamedIndividual) individual((OWLNamedIndividual) theEntity);
        }
        return null;
    }

    private List<ClassExpression> classExpressions(final Iterable<OWLClassExpression> theClasses) {
        final List<ClassExpression> aResult = Lists.newArrayList();
        for (OWLClassExpression aClass : theClasses) {
            aResult.add(classExpression(aClass));
        }
        return aResult;
    }

    private List<ObjectProperty> objectProperties(final Iterable<OWLObjectPropertyExpression> theProperties) {
        final List<ObjectProperty> aResult = Lists.newArrayList();
        for (OWLObjectPropertyExpression aProperty : theProperties) {
            aResult.add(objectProperty(aProperty));
        }
        return aResult;
    }

    private List<DataProperty> dataProperties(final Iterable<OWLDataPropertyExpression> theProperties) {
        final List<DataProperty> aResult = Lists.newArrayList();
        for (OWLDataPropertyExpression aProperty : theProperties) {
            aResult.add(dataProperty(aProperty));
        }
        return aResult;
    }

    private List<Individual> individuals(final Iterable<OWLIndividual> theIndividuals) {
        final List<Individual> aResult = Lists.newArrayList();
        for (OWLIndividual aIndividual : theIndividuals) {
            aResult.add(individual(aIndividual));
        }
        return aResult;
    }

    private ClassExpression classExpression(final OWLClassExpression theClass) {
        if (theClass instanceof OWLClass) {
            return named(TermFactory.namedClass(((OWLClass) theClass).getIRI().toString()));
        }
        if (theClass instanceof OWLObjectIntersectionOf) {
            return TermFactory.and(classExpressions(((OWLObjectIntersectionOf) theClass).getOperands()));
        }
        if (theClass instanceof OWLObjectUnionOf) {
            return TermFactory.or(classExpressions(((OWLObjectUnionOf) theClass).getOperands()));
        }
        if (theClass instanceof OWLObjectComplementOf) {
            return TermFactory.not(classExpression(((OWLObjectComplementOf) theClass).getOperand()));
        }
        if (theClass instanceof OWLObjectOneOf) {
            return TermFactory.oneOf(individuals(((OWLObjectOneOf) theClass).getIndividuals()));
        }
        if (theClass instanceof OWLObjectSomeValuesFrom) {
            final OWLObjectSomeValuesFrom aClass = (OWLObjectSomeValuesFrom) theClass;
            return TermFactory.some(objectProperty(aClass.getProperty()), classExpression(aClass.getFiller()));
        }
        if (theClass instanceof OWLObjectAllValuesFrom) {
            final OWLObjectAllValuesFrom aClass = (OWLObjectAllValuesFrom) theClass;
            return TermFactory.all(objectProperty(aClass.getProperty()), classExpression(aClass.getFiller()));
        }
        if (theClass instanceof OWLObjectHasValue) {
            final OWLObjectHasValue aClass = (OWLObjectHasValue) theClass;
            return TermFactory.hasValue(objectProperty(aClass.getProperty()), individual(aClass.getFiller()));
        }
        if (theClass instanceof OWLObjectHasSelf) {
            return TermFactory.self(objectProperty(((OWLObjectHasSelf) theClass).getProperty()));
        }
        if (theClass instanceof OWLObjectMinCardinality) {
            final OWLObjectMinCardinality aClass = (OWLObjectMinCardinality) theClass;
            return TermFactory.min(objectProperty(aClass.getProperty()), aClass.getCardinality(), classExpression(aClass.getFiller()));
        }
        if (theClass instanceof OWLObjectMaxCardinality) {
            final OWLObjectMaxCardinality aClass = (OWLObjectMaxCardinality) theClass;
            return TermFactory.max(objectProperty(aClass.getProperty()), aClass.getCardinality(), classExpression(aClass.getFiller()));
        }
        if (theClass instanceof OWLObjectExactCardinality) {
            final OWLObjectExactCardinality aClass = (OWLObjectExactCardinality) theClass;
            return TermFactory.exactly(objectProperty(aClass.getProperty()), aClass.getCardinality(), classExpression(aClass.getFiller()));
        }
        if (theClass instanceof OWLDataSomeValuesFrom) {
            final OWLDataSomeValuesFrom aClass = (OWLDataSomeValuesFrom) theClass;
            return TermFactory.some(dataProperty(aClass.getProperty()), dataRange(aClass.getFiller()));
        }
        if (theClass instanceof OWLDataAllValuesFrom) {
            final OWLDataAllValuesFrom aClass = (OWLDataAllValuesFrom) theClass;
            return TermFactory.all(dataProperty(aClass.getProperty()), dataRange(aClass.getFiller()));
        }
        if (theClass instanceof OWLDataHasValue) {
            final OWLDataHasValue aClass = (OWLDataHasValue) theClass;
            return TermFactory.hasValue(dataProperty(aClass.getProperty()), literal(aClass.getFiller()));
        }
        if (theClass instanceof OWLDataMinCardinality) {
            final OWLDataMinCardinality aClass = (OWLDataMinCardinality) theClass;
            return TermFactory.min(dataProperty(aClass.getProperty()), aClass.getCardinality(), dataRange(aClass.getFiller()));
        }
        if (theClass instanceof OWLDataMaxCardinality) {
            final OWLDataMaxCardinality aClass = (OWLDataMaxCardinality) theClass;
            return TermFactory.max(dataProperty(aClass.getProperty()), aClass.getCardinality(), dataRange(aClass.getFiller()));
        }
        if (theClass instanceof OWLDataExactCardinality) {
            final OWLDataExactCardinality aClass = (OWLDataExactCardinality) theClass;
            return TermFactory.exactly(dataProperty(aClass.getProperty()), aClass.getCardinality(), dataRange(aClass.getFiller()));
        }
        throw new UnmappableException(theClass);
    }

    private Datatype dataRange(final OWLDataRange theRange) {
        if (theRange instanceof OWLDatatype) {
            return named(TermFactory.namedDatatype(((OWLDatatype) theRange).getIRI().toString()));
        }
        if (theRange instanceof OWLDataIntersectionOf) {
            return TermFactory.dataAnd(dataRanges(((OWLDataIntersectionOf) theRange).getOperands()));
        }
        if (theRange instanceof OWLDataUnionOf) {
            return TermFactory.dataOr(dataRanges(((OWLDataUnionOf) theRange).getOperands()));
        }
        if (theRange instanceof OWLDataComplementOf) {
            return TermFactory.dataNot(dataRange(((OWLDataComplementOf) theRange).getDataRange()));
        }
        if (theRange instanceof OWLDataOneOf) {
            final List<Literal> aLiterals = Lists.newArrayList();
            for (OWLLiteral aLiteral : ((OWLDataOneOf) theRange).getValues()) {
                aLiterals.add(literal(aLiteral));
            }
            return TermFactory.dataOneOf(aLiterals);
        }
        if (theRange instanceof OWLDatatypeRestriction) {
            final OWLDatatypeRestriction aRestriction = (OWLDatatypeRestriction) theRange;
            final Map<String, Literal> aFacets = Maps.newLinkedHashMap();
            for (OWLFacetRestriction aFacet : aRestriction.getFacetRestrictions()) {
                aFacets.put(aFacet.getFacet().getIRI().toString(), literal(aFacet.getFacetValue()));
            }
            return TermFactory.restrictedDatatype((NamedDatatype) dataRange(aRestriction.getDatatype()), aFacets);
        }
        throw new UnmappableException(theRange);
    }

    private List<Datatype> dataRanges(final Iterable<OWLDataRange> theRanges) {
        final List<Datatype> aResult = Lists.newArrayList();
        for (OWLDataRange aRange : theRanges) {
            aResult.add(dataRange(aRange));
        }
        return aResult;
    }

    private ObjectProperty objectProperty(final OWLObjectPropertyExpression theProperty) {
        if (theProperty instanceof OWLObjectInverseOf) {
            final ObjectProperty aInverse = objectProperty(((OWLObjectInverseOf) theProperty).getInverse());
            return aInverse.inverse();
        }
        return named(TermFactory.namedObjectProperty(((OWLObjectProperty) theProperty).getIRI().toString()));
    }

    private DataProperty dataProperty(final OWLDataPropertyExpression theProperty) {
        return named(TermFactory.namedDataProperty(((OWLDataProperty) theProperty).getIRI().toString()));
    }

    private AnnotationProperty annotationProperty(final OWLAnnotationProperty theProperty) {
        return named(TermFactory.namedAnnotationProperty(theProperty.getIRI().toString()));
    }

    private Individual individual(final OWLIndividual theIndividual) {
        if (theIndividual instanceof OWLNamedIndividual) {
            return named(TermFactory.namedIndividual(((OWLNamedIndividual) theIndividual).getIRI().toString()));
        }
        return TermFactory.anonymousIndividual(((OWLAnonymousIndividual) theIndividual).getID().getID());
    }

    private Literal literal(final OWLLiteral theLiteral) {
        if (theLiteral.hasLang()) {
            return TermFactory.literal(theLiteral.getLiteral(), theLiteral.getLang());
        }
        return TermFactory.literal(theLiteral.getLiteral(), (NamedDatatype) dataRange(theLiteral.getDatatype()));
    }

    /**
     * Thrown for an OWL object without a Pellet API term; the axiom it is in maps to null.
     */
    private static final class UnmappableException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        UnmappableException(final OWLObject theObject) {
            super("No Pellet API term for " + theObject);
        }
    }
}
