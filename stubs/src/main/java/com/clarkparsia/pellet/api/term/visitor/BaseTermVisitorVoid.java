// Stand-in for the Pellet reasoner API (com.clarkparsia.pellet.api), not served by any registry: com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid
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
 * A visitor that hands every term it is not told otherwise about to {@link #defaultVisit(Term)}, which does nothing.
 */
public class BaseTermVisitorVoid implements TermVisitorVoid {

    /**
     * Visit a term no more specific method handles; this visitor leaves it alone.
     */
    protected void defaultVisit(final Term theTerm) {
        // terms without a method of their own are skipped
    }

    @Override
    public void visit(final NamedClass theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NamedObjectProperty theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NamedDataProperty theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NamedAnnotationProperty theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NamedIndividual theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final AnonIndividual theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NamedDatatype theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final InverseObjectProperty theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Literal theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ClassVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectPropertyVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataPropertyVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final AnnotationPropertyVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final IndividualVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final LiteralVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DatatypeVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final AnnotationEntityVariable theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectSome theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectAll theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectMin theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectMax theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectCardinality theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectHasValue theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectSelf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataSome theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataAll theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataMin theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataMax theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataCardinality theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataHasValue theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectAnd theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectOr theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectNot theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectOneOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataAnd theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataOr theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataNot theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataOneOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final RestrictedDatatype theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectPropertyList theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final SubClassOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final EquivalentClasses theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DisjointClasses theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DisjointUnion theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final SubObjectPropertyOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final SubDataPropertyOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final SubAnnotationPropertyOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final SubObjectPropertyChain theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final EquivalentObjectProperties theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final EquivalentDataProperties theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DisjointObjectProperties theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DisjointDataProperties theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final InverseProperties theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectPropertyDomain theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectPropertyRange theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataPropertyDomain theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataPropertyRange theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final AnnotationPropertyDomain theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final AnnotationPropertyRange theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectFunctional theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectInverseFunctional theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataFunctional theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataInverseFunctional theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Reflexive theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Irreflexive theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Symmetric theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Asymmetric theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Transitive theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final HasKey theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final TypeAssertion theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final ObjectPropertyAssertion theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DataPropertyAssertion theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NegativeObjectPropertyAssertion theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NegativeDataPropertyAssertion theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final SameIndividual theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DifferentIndividuals theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Declaration theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final EntityAnnotation theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DatatypeDefinition theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Annotation theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final QueryAnd theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final QueryOr theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final QueryOptional theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final QueryNot theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DirectSubClassOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final StrictSubClassOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DirectSubObjectPropertyOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final StrictSubObjectPropertyOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DirectSubDataPropertyOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final StrictSubDataPropertyOf theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DirectTypeAssertion theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final DatatypeAtom theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final FilterAtom theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final BindAtom theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final FunctionEval theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final NamedFunction theTerm) {
        defaultVisit(theTerm);
    }

    @Override
    public void visit(final Rule theTerm) {
        defaultVisit(theTerm);
    }
}
