// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid
package com.clarkparsia.pellet.api.term.visitor;

import com.clarkparsia.pellet.api.term.axiom.Annotation;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.AnnotationEntityVariable;
import com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.function.NamedFunction;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.Term;

/**
 * A visitor of terms that returns nothing.
 */
public interface TermVisitorVoid {

    void visit(NamedClass theTerm);

    void visit(NamedObjectProperty theTerm);

    void visit(NamedDataProperty theTerm);

    void visit(NamedAnnotationProperty theTerm);

    void visit(NamedIndividual theTerm);

    void visit(AnonIndividual theTerm);

    void visit(NamedDatatype theTerm);

    void visit(InverseObjectProperty theTerm);

    void visit(Literal theTerm);

    void visit(ClassVariable theTerm);

    void visit(ObjectPropertyVariable theTerm);

    void visit(DataPropertyVariable theTerm);

    void visit(AnnotationPropertyVariable theTerm);

    void visit(IndividualVariable theTerm);

    void visit(LiteralVariable theTerm);

    void visit(DatatypeVariable theTerm);

    void visit(AnnotationEntityVariable theTerm);

    void visit(ObjectSome theTerm);

    void visit(ObjectAll theTerm);

    void visit(ObjectMin theTerm);

    void visit(ObjectMax theTerm);

    void visit(ObjectCardinality theTerm);

    void visit(ObjectHasValue theTerm);

    void visit(ObjectSelf theTerm);

    void visit(DataSome theTerm);

    void visit(DataAll theTerm);

    void visit(DataMin theTerm);

    void visit(DataMax theTerm);

    void visit(DataCardinality theTerm);

    void visit(DataHasValue theTerm);

    void visit(ObjectAnd theTerm);

    void visit(ObjectOr theTerm);

    void visit(ObjectNot theTerm);

    void visit(ObjectOneOf theTerm);

    void visit(DataAnd theTerm);

    void visit(DataOr theTerm);

    void visit(DataNot theTerm);

    void visit(DataOneOf theTerm);

    void visit(RestrictedDatatype theTerm);

    void visit(ObjectPropertyList theTerm);

    void visit(SubClassOf theTerm);

    void visit(EquivalentClasses theTerm);

    void visit(DisjointClasses theTerm);

    void visit(DisjointUnion theTerm);

    void visit(SubObjectPropertyOf theTerm);

    void visit(SubDataPropertyOf theTerm);

    void visit(SubAnnotationPropertyOf theTerm);

    void visit(SubObjectPropertyChain theTerm);

    void visit(EquivalentObjectProperties theTerm);

    void visit(EquivalentDataProperties theTerm);

    void visit(DisjointObjectProperties theTerm);

    void visit(DisjointDataProperties theTerm);

    void visit(InverseProperties theTerm);

    void visit(ObjectPropertyDomain theTerm);

    void visit(ObjectPropertyRange theTerm);

    void visit(DataPropertyDomain theTerm);

    void visit(DataPropertyRange theTerm);

    void visit(AnnotationPropertyDomain theTerm);

    void visit(AnnotationPropertyRange theTerm);

    void visit(ObjectFunctional theTerm);

    void visit(ObjectInverseFunctional theTerm);

    void visit(DataFunctional theTerm);

    void visit(DataInverseFunctional theTerm);

    void visit(Reflexive theTerm);

    void visit(Irreflexive theTerm);

    void visit(Symmetric theTerm);

    void visit(Asymmetric theTerm);

    void visit(Transitive theTerm);

    void visit(HasKey theTerm);

    void visit(TypeAssertion theTerm);

    void visit(ObjectPropertyAssertion theTerm);

    void visit(DataPropertyAssertion theTerm);

    void visit(NegativeObjectPropertyAssertion theTerm);

    void visit(NegativeDataPropertyAssertion theTerm);

    void visit(SameIndividual theTerm);

    void visit(DifferentIndividuals theTerm);

    void visit(Declaration theTerm);

    void visit(EntityAnnotation theTerm);

    void visit(DatatypeDefinition theTerm);

    void visit(Annotation theTerm);

    void visit(QueryAnd theTerm);

    void visit(QueryOr theTerm);

    void visit(QueryOptional theTerm);

    void visit(QueryNot theTerm);

    void visit(DirectSubClassOf theTerm);

    void visit(StrictSubClassOf theTerm);

    void visit(DirectSubObjectPropertyOf theTerm);

    void visit(StrictSubObjectPropertyOf theTerm);

    void visit(DirectSubDataPropertyOf theTerm);

    void visit(StrictSubDataPropertyOf theTerm);

    void visit(DirectTypeAssertion theTerm);

    void visit(DatatypeAtom theTerm);

    void visit(FilterAtom theTerm);

    void visit(BindAtom theTerm);

    void visit(FunctionEval theTerm);

    void visit(NamedFunction theTerm);

    void visit(Rule theTerm);
}
