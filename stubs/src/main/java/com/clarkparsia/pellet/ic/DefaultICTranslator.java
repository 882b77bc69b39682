// Stand-in for the Pellet integrity constraint library (com.clarkparsia.pellet.ic), not served by any registry: com.clarkparsia.pellet.ic.DefaultICTranslator
package com.clarkparsia.pellet.ic;

import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.selrobex.common.base.Options;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Translates axioms into constraints under the closed world assumption: the violations of {@code C SubClassOf D} are
 * the individuals whose stated data matches C and does not match D, those of a domain or range the subjects or
 * objects of the property not of the class, those of disjoint classes the individuals of two of them, those of a
 * functional property the subjects with two different values. Class expressions are read as patterns: named
 * classes, intersections, unions, complements, existential, cardinality restrictions and values. Other axioms and
 * expressions (e.g. universal restrictions) are not expressed, and give no constraint.
 */
public class DefaultICTranslator implements ICTranslator {

    private static final String VIOLATOR = "x0";

    private static final ObjectProperty SAME_AS = TermFactory.namedObjectProperty("http://www.w3.org/2002/07/owl#sameAs");

    private final boolean mSameAsEquality;

    public DefaultICTranslator() {
        this(Options.empty());
    }

    public DefaultICTranslator(final Options theOptions) {
        mSameAsEquality = theOptions.get(ICOptions.TRANSLATE_SAME_AS_INTO_EQUALITY);
    }

    @Override
    public Constraint translate(final Axiom theAxiom) {
        try {
            final Translation aTranslation = new Translation();
            final QueryAtom aViolations = aTranslation.violations(theAxiom);
            return aViolations == null ? null : new DefaultConstraint(theAxiom, aViolations);
        }
        catch (UnsupportedOperationException e) {
            return null;
        }
    }

    /**
     * The state of one translation: the counter of the fresh variables.
     */
    private final class Translation {

        private int mNextVar = 1;

        private IndividualVariable violator() {
            return TermFactory.individualVariable(VIOLATOR);
        }

        private IndividualVariable newIndividual() {
            return TermFactory.individualVariable("x" + mNextVar++);
        }

        private LiteralValue newLiteral() {
            return TermFactory.literalVariable("x" + mNextVar++);
        }

        QueryAtom violations(final Axiom theAxiom) {
            final IndividualVariable x = violator();
            if (theAxiom instanceof SubClassOf) {
                final SubClassOf aAxiom = (SubClassOf) theAxiom;
                return notSubsumed(aAxiom.getSub(), aAxiom.getSuper(), x);
            }
            else if (theAxiom instanceof EquivalentClasses) {
                final List<ClassExpression> aClasses = Lists.newArrayList(((EquivalentClasses) theAxiom).getArgs());
                final List<QueryAtom> aCases = Lists.newArrayList();
                for (ClassExpression aClass1 : aClasses) {
                    for (ClassExpression aClass2 : aClasses) {
                        if (aClass1 != aClass2) {
                            aCases.add(notSubsumed(aClass1, aClass2, x));
                        }
                    }
                }
                return union(aCases);
            }
            else if (theAxiom instanceof DisjointClasses) {
                final List<ClassExpression> aClasses = Lists.newArrayList(((DisjointClasses) theAxiom).getArgs());
                final List<QueryAtom> aCases = Lists.newArrayList();
                for (int i = 0; i < aClasses.size(); i++) {
                    for (int j = i + 1; j < aClasses.size(); j++) {
                        aCases.add(and(pattern(aClasses.get(i), x), pattern(aClasses.get(j), x)));
                    }
                }
                return union(aCases);
            }
            else if (theAxiom instanceof ObjectPropertyDomain) {
                final ObjectPropertyDomain aAxiom = (ObjectPropertyDomain) theAxiom;
                return and(objectValue(aAxiom.getProperty(), x, newIndividual()), not(pattern(aAxiom.getDomain(), x)));
            }
            else if (theAxiom instanceof DataPropertyDomain) {
                final DataPropertyDomain aAxiom = (DataPropertyDomain) theAxiom;
                return and(TermFactory.assertion(x, aAxiom.getProperty(), newLiteral()), not(pattern(aAxiom.getDomain(), x)));
            }
            else if (theAxiom instanceof ObjectPropertyRange) {
                final ObjectPropertyRange aAxiom = (ObjectPropertyRange) theAxiom;
                return and(objectValue(aAxiom.getProperty(), newIndividual(), x), not(pattern(aAxiom.getRange(), x)));
            }
            else if (theAxiom instanceof ObjectFunctional) {
                final ObjectProperty aProperty = ((ObjectFunctional) theAxiom).getProperty();
                final IndividualVariable y1 = newIndividual();
                final IndividualVariable y2 = newIndividual();
                final List<QueryAtom> aAtoms = Lists.newArrayList(objectValue(aProperty, x, y1), objectValue(aProperty, x, y2),
                                                                  different(y1, y2));
                if (mSameAsEquality) {
                    aAtoms.add(TermFactory.queryNot(TermFactory.assertion(y1, SAME_AS, y2)));
                }
                return TermFactory.queryAnd(aAtoms);
            }
            else if (theAxiom instanceof DataFunctional) {
                final DataProperty aProperty = ((DataFunctional) theAxiom).getProperty();
                final LiteralValue y1 = newLiteral();
                final LiteralValue y2 = newLiteral();
                return TermFactory.queryAnd(TermFactory.assertion(x, aProperty, y1), TermFactory.assertion(x, aProperty, y2),
                                            different((Expression) y1, (Expression) y2));
            }
            return null;
        }

        /**
         * The individuals matching the sub class and not the super class.
         */
        private QueryAtom notSubsumed(final ClassExpression theSub, final ClassExpression theSuper, final IndividualVariable x) {
            return and(pattern(theSub, x), not(pattern(theSuper, x)));
        }

        /**
         * The pattern matching the individuals of the class, or null for owl:Thing, which every individual matches.
         */
        private QueryAtom pattern(final ClassExpression theClass, final Individual theIndividual) {
            if (theClass.equals(Classes.THING)) {
                return null;
            }
            else if (theClass instanceof NamedClass) {
                return TermFactory.type(theIndividual, theClass);
            }
            else if (theClass instanceof ObjectAnd) {
                final List<QueryAtom> aAtoms = Lists.newArrayList();
                for (ClassExpression aConjunct : ((ObjectAnd) theClass).getArgs()) {
                    final QueryAtom aAtom = pattern(aConjunct, theIndividual);
                    if (aAtom != null) {
                        aAtoms.add(aAtom);
                    }
                }
                return aAtoms.isEmpty() ? null : aAtoms.size() == 1 ? aAtoms.get(0) : TermFactory.queryAnd(aAtoms);
            }
            else if (theClass instanceof ObjectOr) {
                final List<QueryAtom> aAtoms = Lists.newArrayList();
                for (ClassExpression aDisjunct : ((ObjectOr) theClass).getArgs()) {
                    final QueryAtom aAtom = pattern(aDisjunct, theIndividual);
                    if (aAtom == null) {
                        // a disjunct every individual matches makes the union match every individual
                        return null;
                    }
                    aAtoms.add(aAtom);
                }
                return union(aAtoms);
            }
            else if (theClass instanceof ObjectNot) {
                final QueryAtom aAtom = pattern(((ObjectNot) theClass).getArg(), theIndividual);
                if (aAtom == null) {
                    throw new UnsupportedOperationException("The complement of owl:Thing has no pattern");
                }
                return TermFactory.queryNot(aAtom);
            }
            else if (theClass instanceof ObjectSome) {
                final ObjectSome aSome = (ObjectSome) theClass;
                return successor(aSome.getProperty(), aSome.getQualification(), theIndividual);
            }
            else if (theClass instanceof ObjectMin) {
                final ObjectMin aMin = (ObjectMin) theClass;
                return atLeast(aMin.getCardinality(), theIndividual, aMin.getProperty(), aMin.getQualification());
            }
            else if (theClass instanceof ObjectMax) {
                final ObjectMax aMax = (ObjectMax) theClass;
                return not(atLeast(aMax.getCardinality() + 1, theIndividual, aMax.getProperty(), aMax.getQualification()));
            }
            else if (theClass instanceof ObjectCardinality) {
                final ObjectCardinality aExact = (ObjectCardinality) theClass;
                return and(atLeast(aExact.getCardinality(), theIndividual, aExact.getProperty(), aExact.getQualification()),
                           not(atLeast(aExact.getCardinality() + 1, theIndividual, aExact.getProperty(), aExact.getQualification())));
            }
            else if (theClass instanceof DataMin) {
                final DataMin aMin = (DataMin) theClass;
                return atLeast(aMin.getCardinality(), theIndividual, aMin.getProperty(), aMin.getQualification());
            }
            else if (theClass instanceof DataMax) {
                final DataMax aMax = (DataMax) theClass;
                return not(atLeast(aMax.getCardinality() + 1, theIndividual, aMax.getProperty(), aMax.getQualification()));
            }
            else if (theClass instanceof DataCardinality) {
                final DataCardinality aExact = (DataCardinality) theClass;
                return and(atLeast(aExact.getCardinality(), theIndividual, aExact.getProperty(), aExact.getQualification()),
                           not(atLeast(aExact.getCardinality() + 1, theIndividual, aExact.getProperty(), aExact.getQualification())));
            }
            else if (theClass instanceof ObjectHasValue) {
                final ObjectHasValue aValue = (ObjectHasValue) theClass;
                return objectValue(aValue.getProperty(), theIndividual, aValue.getValue());
            }
            else if (theClass instanceof DataSome) {
                final DataSome aSome = (DataSome) theClass;
                if (!(aSome.getQualification() instanceof NamedDatatype)
                    || !"http://www.w3.org/2000/01/rdf-schema#Literal".equals(((NamedDatatype) aSome.getQualification()).getName())) {
                    throw new UnsupportedOperationException("Only data values of any type are matched: " + theClass);
                }
                return TermFactory.assertion(theIndividual, aSome.getProperty(), newLiteral());
            }
            throw new UnsupportedOperationException("No pattern for " + theClass);
        }

        /**
         * The individuals with at least the given number of different values of the property, each matching the
         * filler; null for none, which every individual matches.
         */
        private QueryAtom atLeast(final int theCount, final Individual theIndividual, final ObjectProperty theProperty, final ClassExpression theFiller) {
            final List<QueryAtom> aAtoms = Lists.newArrayList();
            final List<IndividualVariable> aValues = Lists.newArrayList();
            for (int i = 0; i < theCount; i++) {
                final IndividualVariable y = newIndividual();
                aAtoms.add(and(objectValue(theProperty, theIndividual, y), pattern(theFiller, y)));
                for (IndividualVariable aValue : aValues) {
                    aAtoms.add(different(aValue, y));
                    if (mSameAsEquality) {
                        aAtoms.add(TermFactory.queryNot(TermFactory.assertion(aValue, SAME_AS, y)));
                    }
                }
                aValues.add(y);
            }
            return theCount == 0 ? null : and(aAtoms.toArray(new QueryAtom[0]));
        }

        /**
         * The individuals with at least the given number of different data values of the property, of any type.
         */
        private QueryAtom atLeast(final int theCount, final Individual theIndividual, final DataProperty theProperty, final Datatype theFiller) {
            if (!(theFiller instanceof NamedDatatype) || !"http://www.w3.org/2000/01/rdf-schema#Literal".equals(((NamedDatatype) theFiller).getName())) {
                throw new UnsupportedOperationException("Only data values of any type are counted: " + theFiller);
            }
            final List<QueryAtom> aAtoms = Lists.newArrayList();
            final List<LiteralValue> aValues = Lists.newArrayList();
            for (int i = 0; i < theCount; i++) {
                final LiteralValue y = newLiteral();
                aAtoms.add(TermFactory.assertion(theIndividual, theProperty, y));
                for (LiteralValue aValue : aValues) {
                    aAtoms.add(different((Expression) aValue, (Expression) y));
                }
                aValues.add(y);
            }
            return theCount == 0 ? null : and(aAtoms.toArray(new QueryAtom[0]));
        }

        private QueryAtom successor(final ObjectProperty theProperty, final ClassExpression theFiller, final Individual theIndividual) {
            final IndividualVariable y = newIndividual();
            return and(objectValue(theProperty, theIndividual, y), pattern(theFiller, y));
        }

        /**
         * The pattern of an object property value, an inverse property reading the value the other way.
         */
        private QueryAtom objectValue(final ObjectProperty theProperty, final Individual theSubject, final Individual theObject) {
            if (theProperty instanceof InverseObjectProperty) {
                return TermFactory.assertion(theObject, ((InverseObjectProperty) theProperty).getNamedProperty(), theSubject);
            }
            return TermFactory.assertion(theSubject, theProperty, theObject);
        }

        private QueryAtom different(final Expression theFirst, final Expression theSecond) {
            return TermFactory.filter(TermFactory.eval(Functions.NOT_EQUAL, Arrays.asList(theFirst, theSecond)));
        }

        private QueryAtom different(final IndividualVariable theFirst, final IndividualVariable theSecond) {
            return different((Expression) theFirst, (Expression) theSecond);
        }

        /**
         * The conjunction of the atoms that are not null (null standing for a pattern every individual matches).
         */
        private QueryAtom and(final QueryAtom... theAtoms) {
            final List<QueryAtom> aAtoms = Lists.newArrayList();
            for (QueryAtom aAtom : theAtoms) {
                if (aAtom != null) {
                    aAtoms.add(aAtom);
                }
            }
            return aAtoms.size() == 1 ? aAtoms.get(0) : TermFactory.queryAnd(aAtoms);
        }

        /**
         * The negation of the pattern; the negation of a pattern every individual matches matches none, so it makes
         * the conjunction it is in empty: it is given as a pattern that has no answers.
         */
        private QueryAtom not(final QueryAtom theAtom) {
            if (theAtom == null) {
                return TermFactory.filter(TermFactory.eval(Functions.NOT_EQUAL, Arrays.asList((Expression) violator(), (Expression) violator())));
            }
            if (theAtom instanceof QueryNot) {
                // the values that break an upper bound are those that match its negated pattern
                return ((QueryNot) theAtom).getArg();
            }
            return TermFactory.queryNot(theAtom);
        }

        private QueryAtom union(final List<QueryAtom> theAtoms) {
            return theAtoms.size() == 1 ? theAtoms.get(0) : TermFactory.queryOr(theAtoms);
        }
    }

    private static final class DefaultConstraint implements Constraint {

        private final Axiom mAxiom;

        private final QueryAtom mViolations;

        DefaultConstraint(final Axiom theAxiom, final QueryAtom theViolations) {
            mAxiom = theAxiom;
            mViolations = theViolations;
        }

        @Override
        public Axiom getAxiom() {
            return mAxiom;
        }

        @Override
        public SelectQuery getQuery() {
            return QueryFactory.selectDistinctAll().where(mViolations).build();
        }

        @Override
        public String toString() {
            return "Constraint(" + mAxiom + ")";
        }
    }
}
