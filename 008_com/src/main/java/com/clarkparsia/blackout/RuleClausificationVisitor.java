/*
 * Converts rule atoms into sets of terms, adding to the term set mTerms held by the parent
 * visitor. Each QueryOr is replaced by a fresh nullary AUX atom, and each of its branches is
 * stored as an alternative under that atom in mUnions. clausifyBody then expands these
 * placeholders into one body per combination of branches, while clausifyHead rejects any head that
 * produced a union. Both entry points call reset first, so the state of one call never carries
 * into the next.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Clausification Visitor that is able to deal with more complex axioms (i.e., normalize unions in rule bodies).
 * </p>
 */
final class RuleClausificationVisitor extends FilterClausificationVisitor {
    /**
     * A mapping between auxiliary predicates and their defintion.
     */
    private Multimap<Term, Set<Term>> mUnions = HashMultimap.create();

    // the next predicate constant to use
    private int mNextPredicateIndex = 0;

    /**
     * Gives the parent its own empty map from Variable to Term.
     */
    protected RuleClausificationVisitor() {
        super(Maps.<Variable, Term> newHashMap());
    }
    
    @Override
    public void reset() {
        super.reset();
        // The union map and the AUX counter are restarted together, so AUX names can repeat across
        // calls but never within one.
        mUnions = HashMultimap.create();
        mNextPredicateIndex = 0;
    }

    /**
     * Clausify the given rule head.
     * @param atoms the atoms in the rule head
     * @return the clausified rule head
     */
    public Set<Term> clausifyHead(final Iterable<RuleAtom> atoms) {
        // Starts from empty state so that terms and unions left by an earlier call are not mixed
        // into this head.
        reset();

        for (final RuleAtom atom : atoms) {
            atom.accept(this);
        }

        // Any QueryOr in the head leaves an entry in mUnions, so such a head fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(mUnions.isEmpty(), "Rule head should only contain BGPs");

        // The visitor's own term set is returned as it stands.
        return mTerms;
    }

    /**
     * Clausify the given rule body.
     * 
     * @return the clausified rule body
     */
    public Set<Set<Term>> clausifyBody(final Iterable<RuleAtom> atoms) {
        reset();

        for (final RuleAtom atom : atoms) {
            atom.accept(this);
        }

        Set<Set<Term>> bodies = Sets.newHashSet();

        // Expansion starts from the single body that still holds the AUX placeholders.
        bodies.add(mTerms);

        // we need to eliminate the unions
        while (!mUnions.isEmpty()) {
            final Iterator<Map.Entry<Term, Collection<Set<Term>>>> i = mUnions.asMap()
                    .entrySet()
                    .iterator();
            while (i.hasNext()) {
                final Map.Entry<Term, Collection<Set<Term>>> e = i.next();
                // The placeholder is matched by predicate ID, not by term equality.
                final long aPred = ((FunctionalTerm) e.getKey()).getPredicateID();

                boolean unfolded = false;
                final Set<Set<Term>> newBodies = Sets.newHashSet();

                // Forms the cross product of the alternatives and the current bodies. For example,
                // body {A, AUX0} with alternatives {B} and {C} becomes {A, B} and {A, C}.
                for (final Set<Term> clause : e.getValue()) {
                    for (final Set<Term> body : bodies) {
                        final Set<Term> newBody = Sets.newHashSet();

                        for (final Term term : body) {
                            if ((term instanceof FunctionalTerm)
                                    && (((FunctionalTerm) term).getPredicateID() == aPred)) {
                                newBody.addAll(clause);
                                unfolded = true;
                            }
                            else {
                                newBody.add(term);
                            }
                        }

                        // A body without the placeholder is copied once for each alternative, and
                        // these copies collapse because newBodies is a set.
                        newBodies.add(newBody);
                    }
                }

                // An entry is dropped only after it has been substituted somewhere, so an entry
                // with no match yet survives to the next pass.
                if (unfolded) {
                    i.remove();
                }

                bodies = newBodies;
            }
        }

        return bodies;
    }

    /**
     * Each conjunct adds its terms to the same current set.
     */
    public void visit(final QueryAnd queryAnd) {
        for (final QueryAtom atom : queryAnd) {
            atom.accept(this);
        }
    }

    public void visit(final QueryOr queryOr) {
        // Takes a snapshot of the terms gathered before the disjunction, because mTerms is cleared
        // for each branch below.
        final Set<Term> terms = Sets.newHashSet(mTerms);

        // The counter is post-incremented, so each disjunction gets a distinct name such as AUX0,
        // then AUX1.
        final Term aux = TermFactory.atom("AUX" + mNextPredicateIndex++, TermType.NARY, ImmutableList.<Term> of());

        for (final QueryAtom atom : queryOr) {
            mTerms.clear();
            atom.accept(this);
            // Copies the branch terms because the next branch clears mTerms.
            mUnions.put(aux, Sets.newHashSet(mTerms));
        }

        terms.add(aux);

        // Afterwards only the placeholder stands for the disjunction, and the branch terms exist
        // only in mUnions.
        mTerms = terms;
    }

    public void visit(final QueryOptional queryOptional) {
        throwException(queryOptional);
    }

    public void visit(final ObjectPropertyAssertion assertion) {
        visitPropertyAssertion(assertion);
    }

    public void visit(final DataPropertyAssertion assertion) {
        visitPropertyAssertion(assertion);
    }

    public void visit(final EntityAnnotation annotation) {
        visitPropertyAssertion(annotation, annotation.getSubject(), annotation.getProperty(), annotation.getObject());
    }

    private void visitPropertyAssertion(final PropertyAssertion assertion) {
        visitPropertyAssertion(assertion, assertion.getSubject(), assertion.getProperty(), assertion.getObject());
    }

    /**
     * Subject and object pass through getFunctionArg. A named property yields a propertyAssertion,
     * and a property variable yields a propertyFactAssertion with the variable in the middle
     * argument. Any other property is rejected through throwException.
     */
    private void visitPropertyAssertion(final AtomicQueryAtom original,
                                        final Entity subject,
                                        final Property property,
                                        final Entity object) {
        final Term X_0 = getFunctionArg(subject);
        final Term X_1 = getFunctionArg(object);
        if (property instanceof NamedProperty) {
            addTerm(OrtizTermFactory.propertyAssertion(property, X_0, X_1));
        }
        else if (property instanceof com.clarkparsia.pellet.api.term.entity.Variable) {
            final Variable X_2 = (Variable) getFunctionArg(property);
            addTerm(OrtizTermFactory.propertyFactAssertion(X_0, X_2, X_1));
        } else {
            throwException(original);
        }
    }

    public void visit(final TypeAssertion assertion) {
        final ClassExpression classExpression = assertion.getType();
        final Individual individual = assertion.getIndividual();

        final Term X_0 = getFunctionArg(individual);

        // Only a named class or a class variable is accepted, and any other class expression
        // throws UnsupportedOperationException.
        if (classExpression instanceof NamedClass) {
            addTerm(OrtizTermFactory.classAssertion((NamedClass) classExpression, X_0));
        }
        else if (classExpression instanceof ClassVariable) {
            final Variable X_1 = (Variable) getFunctionArg(classExpression);

            addTerm(OrtizTermFactory.typeAssertion(X_0, X_1));
        }
        else {
            throw new UnsupportedOperationException("The rule contains an unsupported atom: " + assertion.toString());
        }
    }

    /**
     * Unlike TypeAssertion, the class expression is passed to getFunctionArg without checking its
     * kind.
     */
    public void visit(final DirectTypeAssertion assertion) {
        final ClassExpression classExpression = assertion.getType();
        final Individual individual = assertion.getIndividual();

        final Term X_0 = getFunctionArg(individual);
        final Term X_1 = getFunctionArg(classExpression);

        addTerm(OrtizTermFactory.directTypeAssertion(X_0, X_1));
    }

    public void visit(final SameIndividual assertion) {
        final Individual[] args = assertion.getArgs()
                .toArray(new Individual[0]);

        // Links neighbours only, giving n-1 equalities: for a, b, c this yields a=b and b=c. Fewer
        // than two arguments add nothing.
        for (int i = 0; i < args.length - 1; i++) {
            addTerm(OrtizTermFactory.equalityAssertion(getFunctionArg(args[i]), getFunctionArg(args[i + 1])));
        }
    }

    public void visit(final DifferentIndividuals assertion) {
        final Individual[] args = assertion.getArgs()
                .toArray(new Individual[0]);

        // Covers every pair, giving n(n-1)/2 inequalities: three individuals yield three terms.
        for (int i = 0; i < args.length - 1; i++) {
            for (int j = i + 1; j < args.length; j++) {
                addTerm(OrtizTermFactory.inequalityAssertion(getFunctionArg(args[i]), getFunctionArg(args[j])));
            }
        }
    }
}
