// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor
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
 * A visitor that hands every term it is not told otherwise about to {@link #defaultVisit(Term)}.
 */
public class BaseTermVisitor<T> implements TermVisitor<T> {

    /**
     * Visit a term no more specific method handles.
     *
     * @return null unless a subclass says otherwise
     */
    protected T defaultVisit(final Term theTerm) {
        return null;
    }

    @Override
    public T visit(final NamedClass theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NamedObjectProperty theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NamedDataProperty theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NamedAnnotationProperty theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NamedIndividual theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final AnonIndividual theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NamedDatatype theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final InverseObjectProperty theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Literal theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ClassVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectPropertyVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataPropertyVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final AnnotationPropertyVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final IndividualVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final LiteralVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DatatypeVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final AnnotationEntityVariable theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectSome theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectAll theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectMin theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectMax theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectCardinality theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectHasValue theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectSelf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataSome theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataAll theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataMin theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataMax theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataCardinality theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataHasValue theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectAnd theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectOr theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectNot theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectOneOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataAnd theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataOr theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataNot theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataOneOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final RestrictedDatatype theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectPropertyList theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final SubClassOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final EquivalentClasses theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DisjointClasses theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DisjointUnion theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final SubObjectPropertyOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final SubDataPropertyOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final SubAnnotationPropertyOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final SubObjectPropertyChain theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final EquivalentObjectProperties theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final EquivalentDataProperties theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DisjointObjectProperties theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DisjointDataProperties theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final InverseProperties theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectPropertyDomain theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectPropertyRange theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataPropertyDomain theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataPropertyRange theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final AnnotationPropertyDomain theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final AnnotationPropertyRange theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectFunctional theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectInverseFunctional theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataFunctional theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataInverseFunctional theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Reflexive theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Irreflexive theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Symmetric theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Asymmetric theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Transitive theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final HasKey theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final TypeAssertion theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final ObjectPropertyAssertion theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DataPropertyAssertion theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NegativeObjectPropertyAssertion theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NegativeDataPropertyAssertion theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final SameIndividual theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DifferentIndividuals theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Declaration theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final EntityAnnotation theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DatatypeDefinition theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Annotation theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final QueryAnd theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final QueryOr theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final QueryOptional theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final QueryNot theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DirectSubClassOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final StrictSubClassOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DirectSubObjectPropertyOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final StrictSubObjectPropertyOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DirectSubDataPropertyOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final StrictSubDataPropertyOf theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DirectTypeAssertion theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final DatatypeAtom theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final FilterAtom theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final BindAtom theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final FunctionEval theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final NamedFunction theTerm) {
        return defaultVisit(theTerm);
    }

    @Override
    public T visit(final Rule theTerm) {
        return defaultVisit(theTerm);
    }
}
