// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.TermFactory
package com.clarkparsia.pellet.api.term;

import com.clarkparsia.pellet.api.term.axiom.*;
import com.clarkparsia.pellet.api.term.entity.*;
import com.clarkparsia.pellet.api.term.function.*;
import com.clarkparsia.pellet.api.term.query.*;
import com.clarkparsia.pellet.api.term.rule.*;
import com.clarkparsia.pellet.api.term.impl.axiom.*;
import com.clarkparsia.pellet.api.term.impl.entity.*;
import com.clarkparsia.pellet.api.term.impl.function.*;
import com.clarkparsia.pellet.api.term.impl.query.*;
import com.clarkparsia.pellet.api.term.impl.rule.*;
import com.clarkparsia.pellet.api.term.impl.TermCollectionImpl;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the terms of the Pellet API. Terms are immutable values: equal arguments give equal terms.
 */
public final class TermFactory {

    private TermFactory() {
    }

    /**
     * @return a plain literal, of datatype xsd:string
     */
    public static Literal literal(final String theLexicalValue) {
        return new LiteralImpl(theLexicalValue, Datatypes.STRING, null);
    }

    /**
     * @return a literal with a language tag, of datatype rdf:langString
     */
    public static Literal literal(final String theLexicalValue, final String theLanguage) {
        return new LiteralImpl(theLexicalValue, Datatypes.LANG_STRING, theLanguage);
    }

    /**
     * @return a typed literal
     */
    public static Literal literal(final String theLexicalValue, final NamedDatatype theDatatype) {
        return new LiteralImpl(theLexicalValue, theDatatype, null);
    }

    public static Literal literal(final int theValue) {
        return literal(Integer.toString(theValue), Datatypes.INTEGER);
    }

    public static Literal literal(final boolean theValue) {
        return literal(Boolean.toString(theValue), Datatypes.BOOLEAN);
    }

    /**
     * @return the rule with the given body and head atoms
     */
    public static Rule rule(final Iterable<? extends RuleAtom> theBody, final Iterable<? extends RuleAtom> theHead) {
        return new RuleImpl(new TermCollectionImpl<RuleAtom>(theBody), new TermCollectionImpl<RuleAtom>(theHead));
    }

    public static NamedClass namedClass(final String theName) {
        return new NamedClassImpl(theName);
    }

    public static NamedObjectProperty namedObjectProperty(final String theName) {
        return new NamedObjectPropertyImpl(theName);
    }

    public static NamedDataProperty namedDataProperty(final String theName) {
        return new NamedDataPropertyImpl(theName);
    }

    public static NamedAnnotationProperty namedAnnotationProperty(final String theName) {
        return new NamedAnnotationPropertyImpl(theName);
    }

    public static NamedIndividual namedIndividual(final String theName) {
        return new NamedIndividualImpl(theName);
    }

    public static AnonIndividual anonymousIndividual(final String theName) {
        return new AnonIndividualImpl(theName);
    }

    public static NamedDatatype namedDatatype(final String theName) {
        return new NamedDatatypeImpl(theName);
    }

    public static InverseObjectProperty inverse(final NamedObjectProperty theNamedProperty) {
        return new InverseObjectPropertyImpl(theNamedProperty);
    }

    public static Literal literal(final String theLexicalValue, final NamedDatatype theDatatype, final String theLanguage) {
        return new LiteralImpl(theLexicalValue, theDatatype, theLanguage);
    }

    public static ClassVariable classVariable(final String theName) {
        return new ClassVariableImpl(theName);
    }

    public static ObjectPropertyVariable objectPropertyVariable(final String theName) {
        return new ObjectPropertyVariableImpl(theName);
    }

    public static DataPropertyVariable dataPropertyVariable(final String theName) {
        return new DataPropertyVariableImpl(theName);
    }

    public static AnnotationPropertyVariable annotationPropertyVariable(final String theName) {
        return new AnnotationPropertyVariableImpl(theName);
    }

    public static IndividualVariable individualVariable(final String theName) {
        return new IndividualVariableImpl(theName);
    }

    public static LiteralVariable literalVariable(final String theName) {
        return new LiteralVariableImpl(theName);
    }

    public static DatatypeVariable datatypeVariable(final String theName) {
        return new DatatypeVariableImpl(theName);
    }

    public static AnnotationEntityVariable annotationEntityVariable(final String theName) {
        return new AnnotationEntityVariableImpl(theName);
    }

    public static ObjectSome some(final ObjectProperty theProperty, final ClassExpression theQualification) {
        return new ObjectSomeImpl(theProperty, theQualification);
    }

    public static ObjectAll all(final ObjectProperty theProperty, final ClassExpression theQualification) {
        return new ObjectAllImpl(theProperty, theQualification);
    }

    public static ObjectMin min(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
        return new ObjectMinImpl(theProperty, theCardinality, theQualification);
    }

    public static ObjectMax max(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
        return new ObjectMaxImpl(theProperty, theCardinality, theQualification);
    }

    public static ObjectCardinality exactly(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
        return new ObjectCardinalityImpl(theProperty, theCardinality, theQualification);
    }

    public static ObjectHasValue hasValue(final ObjectProperty theProperty, final Individual theValue) {
        return new ObjectHasValueImpl(theProperty, theValue);
    }

    public static ObjectSelf self(final ObjectProperty theProperty) {
        return new ObjectSelfImpl(theProperty);
    }

    public static DataSome some(final DataProperty theProperty, final Datatype theQualification) {
        return new DataSomeImpl(theProperty, theQualification);
    }

    public static DataAll all(final DataProperty theProperty, final Datatype theQualification) {
        return new DataAllImpl(theProperty, theQualification);
    }

    public static DataMin min(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
        return new DataMinImpl(theProperty, theCardinality, theQualification);
    }

    public static DataMax max(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
        return new DataMaxImpl(theProperty, theCardinality, theQualification);
    }

    public static DataCardinality exactly(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
        return new DataCardinalityImpl(theProperty, theCardinality, theQualification);
    }

    public static DataHasValue hasValue(final DataProperty theProperty, final Literal theValue) {
        return new DataHasValueImpl(theProperty, theValue);
    }

    public static ObjectAnd and(final Set<ClassExpression> theArgs) {
        return new ObjectAndImpl(theArgs);
    }

    public static ObjectAnd and(final ClassExpression... theArgs) {
        return new ObjectAndImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static ObjectAnd and(final Iterable<? extends ClassExpression> theArgs) {
        return new ObjectAndImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static ObjectOr or(final Set<ClassExpression> theArgs) {
        return new ObjectOrImpl(theArgs);
    }

    public static ObjectOr or(final ClassExpression... theArgs) {
        return new ObjectOrImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static ObjectOr or(final Iterable<? extends ClassExpression> theArgs) {
        return new ObjectOrImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static ObjectNot not(final ClassExpression theArg) {
        return new ObjectNotImpl(theArg);
    }

    public static ObjectOneOf oneOf(final Set<Individual> theArgs) {
        return new ObjectOneOfImpl(theArgs);
    }

    public static ObjectOneOf oneOf(final Individual... theArgs) {
        return new ObjectOneOfImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static ObjectOneOf oneOf(final Iterable<? extends Individual> theArgs) {
        return new ObjectOneOfImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DataAnd dataAnd(final Set<Datatype> theArgs) {
        return new DataAndImpl(theArgs);
    }

    public static DataAnd dataAnd(final Datatype... theArgs) {
        return new DataAndImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DataAnd dataAnd(final Iterable<? extends Datatype> theArgs) {
        return new DataAndImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DataOr dataOr(final Set<Datatype> theArgs) {
        return new DataOrImpl(theArgs);
    }

    public static DataOr dataOr(final Datatype... theArgs) {
        return new DataOrImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DataOr dataOr(final Iterable<? extends Datatype> theArgs) {
        return new DataOrImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DataNot dataNot(final Datatype theArg) {
        return new DataNotImpl(theArg);
    }

    public static DataOneOf dataOneOf(final Set<Literal> theArgs) {
        return new DataOneOfImpl(theArgs);
    }

    public static DataOneOf dataOneOf(final Literal... theArgs) {
        return new DataOneOfImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DataOneOf dataOneOf(final Iterable<? extends Literal> theArgs) {
        return new DataOneOfImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static RestrictedDatatype restrictedDatatype(final NamedDatatype theDatatype, final Map<String, Literal> theFacets) {
        return new RestrictedDatatypeImpl(theDatatype, theFacets);
    }

    public static ObjectPropertyList objectPropertyList(final List<ObjectProperty> theArgs) {
        return new ObjectPropertyListImpl(theArgs);
    }

    public static ObjectPropertyList objectPropertyList(final ObjectProperty... theArgs) {
        return new ObjectPropertyListImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static ObjectPropertyList objectPropertyList(final Iterable<? extends ObjectProperty> theArgs) {
        return new ObjectPropertyListImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static SubClassOf subClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
        return new SubClassOfImpl(theSub, theSuper);
    }

    public static EquivalentClasses equivalentClasses(final Set<ClassExpression> theArgs) {
        return new EquivalentClassesImpl(theArgs);
    }

    public static EquivalentClasses equivalentClasses(final ClassExpression... theArgs) {
        return new EquivalentClassesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static EquivalentClasses equivalentClasses(final Iterable<? extends ClassExpression> theArgs) {
        return new EquivalentClassesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DisjointClasses disjointClasses(final Set<ClassExpression> theArgs) {
        return new DisjointClassesImpl(theArgs);
    }

    public static DisjointClasses disjointClasses(final ClassExpression... theArgs) {
        return new DisjointClassesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DisjointClasses disjointClasses(final Iterable<? extends ClassExpression> theArgs) {
        return new DisjointClassesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DisjointUnion disjointUnion(final NamedClass theUnionClass, final Set<ClassExpression> theArgs) {
        return new DisjointUnionImpl(theUnionClass, theArgs);
    }

    public static SubObjectPropertyOf subObjectPropertyOf(final ObjectProperty theSub, final ObjectProperty theSuper) {
        return new SubObjectPropertyOfImpl(theSub, theSuper);
    }

    public static SubDataPropertyOf subDataPropertyOf(final DataProperty theSub, final DataProperty theSuper) {
        return new SubDataPropertyOfImpl(theSub, theSuper);
    }

    public static SubAnnotationPropertyOf subAnnotationPropertyOf(final AnnotationProperty theSub, final AnnotationProperty theSuper) {
        return new SubAnnotationPropertyOfImpl(theSub, theSuper);
    }

    public static SubObjectPropertyChain subPropertyChain(final List<ObjectProperty> theSub, final ObjectProperty theSuper) {
        return new SubObjectPropertyChainImpl(theSub, theSuper);
    }

    public static EquivalentObjectProperties equivalentObjectProperties(final Set<ObjectProperty> theArgs) {
        return new EquivalentObjectPropertiesImpl(theArgs);
    }

    public static EquivalentObjectProperties equivalentObjectProperties(final ObjectProperty... theArgs) {
        return new EquivalentObjectPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static EquivalentObjectProperties equivalentObjectProperties(final Iterable<? extends ObjectProperty> theArgs) {
        return new EquivalentObjectPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static EquivalentDataProperties equivalentDataProperties(final Set<DataProperty> theArgs) {
        return new EquivalentDataPropertiesImpl(theArgs);
    }

    public static EquivalentDataProperties equivalentDataProperties(final DataProperty... theArgs) {
        return new EquivalentDataPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static EquivalentDataProperties equivalentDataProperties(final Iterable<? extends DataProperty> theArgs) {
        return new EquivalentDataPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DisjointObjectProperties disjointObjectProperties(final Set<ObjectProperty> theArgs) {
        return new DisjointObjectPropertiesImpl(theArgs);
    }

    public static DisjointObjectProperties disjointObjectProperties(final ObjectProperty... theArgs) {
        return new DisjointObjectPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DisjointObjectProperties disjointObjectProperties(final Iterable<? extends ObjectProperty> theArgs) {
        return new DisjointObjectPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DisjointDataProperties disjointDataProperties(final Set<DataProperty> theArgs) {
        return new DisjointDataPropertiesImpl(theArgs);
    }

    public static DisjointDataProperties disjointDataProperties(final DataProperty... theArgs) {
        return new DisjointDataPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DisjointDataProperties disjointDataProperties(final Iterable<? extends DataProperty> theArgs) {
        return new DisjointDataPropertiesImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static InverseProperties inverseProperties(final ObjectProperty theProperty, final ObjectProperty theInverseProperty) {
        return new InversePropertiesImpl(theProperty, theInverseProperty);
    }

    public static ObjectPropertyDomain domain(final ObjectProperty theProperty, final ClassExpression theDomain) {
        return new ObjectPropertyDomainImpl(theProperty, theDomain);
    }

    public static ObjectPropertyRange range(final ObjectProperty theProperty, final ClassExpression theRange) {
        return new ObjectPropertyRangeImpl(theProperty, theRange);
    }

    public static DataPropertyDomain domain(final DataProperty theProperty, final ClassExpression theDomain) {
        return new DataPropertyDomainImpl(theProperty, theDomain);
    }

    public static DataPropertyRange range(final DataProperty theProperty, final Datatype theRange) {
        return new DataPropertyRangeImpl(theProperty, theRange);
    }

    public static AnnotationPropertyDomain annotationDomain(final AnnotationProperty theProperty, final Term theDomain) {
        return new AnnotationPropertyDomainImpl(theProperty, theDomain);
    }

    public static AnnotationPropertyRange annotationRange(final AnnotationProperty theProperty, final Term theRange) {
        return new AnnotationPropertyRangeImpl(theProperty, theRange);
    }

    public static ObjectFunctional functional(final ObjectProperty theProperty) {
        return new ObjectFunctionalImpl(theProperty);
    }

    public static ObjectInverseFunctional inverseFunctional(final ObjectProperty theProperty) {
        return new ObjectInverseFunctionalImpl(theProperty);
    }

    public static DataFunctional functional(final DataProperty theProperty) {
        return new DataFunctionalImpl(theProperty);
    }

    public static DataInverseFunctional inverseFunctional(final DataProperty theProperty) {
        return new DataInverseFunctionalImpl(theProperty);
    }

    public static Reflexive reflexive(final ObjectProperty theProperty) {
        return new ReflexiveImpl(theProperty);
    }

    public static Irreflexive irreflexive(final ObjectProperty theProperty) {
        return new IrreflexiveImpl(theProperty);
    }

    public static Symmetric symmetric(final ObjectProperty theProperty) {
        return new SymmetricImpl(theProperty);
    }

    public static Asymmetric asymmetric(final ObjectProperty theProperty) {
        return new AsymmetricImpl(theProperty);
    }

    public static Transitive transitive(final ObjectProperty theProperty) {
        return new TransitiveImpl(theProperty);
    }

    public static HasKey hasKey(final ClassExpression theKeyClass, final Set<ObjectProperty> theObjectProperties, final Set<DataProperty> theDataProperties) {
        return new HasKeyImpl(theKeyClass, theObjectProperties, theDataProperties);
    }

    public static TypeAssertion type(final Individual theIndividual, final ClassExpression theType) {
        return new TypeAssertionImpl(theIndividual, theType);
    }

    public static ObjectPropertyAssertion assertion(final Individual theSubject, final ObjectProperty theProperty, final Individual theObject) {
        return new ObjectPropertyAssertionImpl(theSubject, theProperty, theObject);
    }

    public static DataPropertyAssertion assertion(final Individual theSubject, final DataProperty theProperty, final LiteralValue theObject) {
        return new DataPropertyAssertionImpl(theSubject, theProperty, theObject);
    }

    public static NegativeObjectPropertyAssertion negativeAssertion(final Individual theSubject, final ObjectProperty theProperty, final Individual theObject) {
        return new NegativeObjectPropertyAssertionImpl(theSubject, theProperty, theObject);
    }

    public static NegativeDataPropertyAssertion negativeAssertion(final Individual theSubject, final DataProperty theProperty, final LiteralValue theObject) {
        return new NegativeDataPropertyAssertionImpl(theSubject, theProperty, theObject);
    }

    public static SameIndividual sameAs(final Set<Individual> theArgs) {
        return new SameIndividualImpl(theArgs);
    }

    public static SameIndividual sameAs(final Individual... theArgs) {
        return new SameIndividualImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static SameIndividual sameAs(final Iterable<? extends Individual> theArgs) {
        return new SameIndividualImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DifferentIndividuals differentFrom(final Set<Individual> theArgs) {
        return new DifferentIndividualsImpl(theArgs);
    }

    public static DifferentIndividuals differentFrom(final Individual... theArgs) {
        return new DifferentIndividualsImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static DifferentIndividuals differentFrom(final Iterable<? extends Individual> theArgs) {
        return new DifferentIndividualsImpl(com.google.common.collect.ImmutableSet.copyOf(theArgs));
    }

    public static Declaration declaration(final NamedEntity theEntity) {
        return new DeclarationImpl(theEntity);
    }

    public static EntityAnnotation annotation(final Entity theSubject, final AnnotationProperty theProperty, final Entity theObject) {
        return new EntityAnnotationImpl(theSubject, theProperty, theObject);
    }

    public static DatatypeDefinition datatypeDefinition(final NamedDatatype theDatatype, final Datatype theDefinition) {
        return new DatatypeDefinitionImpl(theDatatype, theDefinition);
    }

    public static Annotation annotationOf(final AnnotationProperty theProperty, final Term theValue) {
        return new AnnotationImpl(theProperty, theValue);
    }

    public static QueryAnd queryAnd(final List<QueryAtom> theArgs) {
        return new QueryAndImpl(theArgs);
    }

    public static QueryAnd queryAnd(final QueryAtom... theArgs) {
        return new QueryAndImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static QueryAnd queryAnd(final Iterable<? extends QueryAtom> theArgs) {
        return new QueryAndImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static QueryOr queryOr(final List<QueryAtom> theArgs) {
        return new QueryOrImpl(theArgs);
    }

    public static QueryOr queryOr(final QueryAtom... theArgs) {
        return new QueryOrImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static QueryOr queryOr(final Iterable<? extends QueryAtom> theArgs) {
        return new QueryOrImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static QueryOptional queryOptional(final List<QueryAtom> theArgs) {
        return new QueryOptionalImpl(theArgs);
    }

    public static QueryOptional queryOptional(final QueryAtom... theArgs) {
        return new QueryOptionalImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static QueryOptional queryOptional(final Iterable<? extends QueryAtom> theArgs) {
        return new QueryOptionalImpl(com.google.common.collect.ImmutableList.copyOf(theArgs));
    }

    public static QueryNot queryNot(final QueryAtom theArg) {
        return new QueryNotImpl(theArg);
    }

    public static DirectSubClassOf directSubClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
        return new DirectSubClassOfImpl(theSub, theSuper);
    }

    public static StrictSubClassOf strictSubClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
        return new StrictSubClassOfImpl(theSub, theSuper);
    }

    public static DirectSubObjectPropertyOf directSubObjectPropertyOf(final ObjectProperty theSub, final ObjectProperty theSuper) {
        return new DirectSubObjectPropertyOfImpl(theSub, theSuper);
    }

    public static StrictSubObjectPropertyOf strictSubObjectPropertyOf(final ObjectProperty theSub, final ObjectProperty theSuper) {
        return new StrictSubObjectPropertyOfImpl(theSub, theSuper);
    }

    public static DirectSubDataPropertyOf directSubDataPropertyOf(final DataProperty theSub, final DataProperty theSuper) {
        return new DirectSubDataPropertyOfImpl(theSub, theSuper);
    }

    public static StrictSubDataPropertyOf strictSubDataPropertyOf(final DataProperty theSub, final DataProperty theSuper) {
        return new StrictSubDataPropertyOfImpl(theSub, theSuper);
    }

    public static DirectTypeAssertion directType(final Individual theIndividual, final ClassExpression theType) {
        return new DirectTypeAssertionImpl(theIndividual, theType);
    }

    public static DatatypeAtom datatypeAtom(final Datatype theDatatype, final LiteralValue theValue) {
        return new DatatypeAtomImpl(theDatatype, theValue);
    }

    public static FilterAtom filter(final Expression theValue) {
        return new FilterAtomImpl(theValue);
    }

    public static BindAtom bind(final Variable theVar, final Expression theValue) {
        return new BindAtomImpl(theVar, theValue);
    }

    public static FunctionEval eval(final Function theFunction, final List<Expression> theArgs) {
        return new FunctionEvalImpl(theFunction, theArgs);
    }

    public static NamedFunction function(final String theName) {
        return new NamedFunctionImpl(theName);
    }

    public static Rule rule(final TermCollection<RuleAtom> theBody, final TermCollection<RuleAtom> theHead) {
        return new RuleImpl(theBody, theHead);
    }
}
