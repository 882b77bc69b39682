/*
 * Evaluates a SameAs step at query time by reading each child solution and resolving its two ends
 * against the reasoner's equality index. computeNext drives the flow: it asks getSolutions for an
 * iterator per child solution and drains that iterator before pulling the next child solution. Two
 * bound ends match when they share a canonical id. An unbound end is filled with the canonical id
 * of the other end. When both ends are unbound, the whole index is listed.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.google.common.collect.Iterators;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Collection;
import java.util.Iterator;

final class SameAsOperator extends AbstractUnaryOperator implements ReasoningOperator {

    /**
     * Results still pending for the current child solution; it starts empty so that the first
     * computeNext call pulls from the child.
     */
    private Iterator<Solution> mSolutionsIterator;
    private final Variable mVar1;
    private final Variable mVar2;
    private final Collection<Integer> mVars;
    private final EqualityIndex mEqualityIndex;

    SameAsOperator(ExecutionContext theContext, Operator theArg, Variable theSubject, Variable theObject, Collection<Integer> theVars, SortType theSortType) {
        super(theContext, theArg, theSortType);
        // The equality index is fetched from the connection once, at construction.
        mEqualityIndex = theContext.getConnection().as(ReasonerConnection.class).get().getEqualityIndex().get();
        mVar1 = theSubject;
        mVar2 = theObject;
        mVars = theVars;
        mSolutionsIterator = Iterators.emptyIterator();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        if (!mSolutionsIterator.hasNext()) {
            Operator aChildOp = getArg();

            // keep pulling from the child until some solution yields results
            while (!mSolutionsIterator.hasNext() && aChildOp.hasNext()) {
                Solution aSolution = aChildOp.next();

                mSolutionsIterator = getSolutions(aSolution);
            }
        }

        // This is reached with an empty iterator only when the child is exhausted, which ends this
        // operator.
        if (mSolutionsIterator.hasNext()) {
            return mSolutionsIterator.next();
        }
        else {
            return endOfData();
        }
    }

    /**
     * A constant end yields its own dictionary id; a variable end yields the id bound under that
     * variable's name in the solution.
     */
    private long getValue(Variable theVar, Solution theSoln) {
        return theVar.hasValue() ? theVar.getIndex() : theSoln.get(theVar.getName());
    }

    private Iterator<Solution> getSolutions(final Solution theSoln) throws OperatorException {
        try {
            final long aValue1 = getValue(mVar1, theSoln);
            final long aValue2 = getValue(mVar2, theSoln);
            // A zero id is treated as unbound, and this choice decides which end gets filled.
            if (aValue1 != 0) {
                if (aValue2 != 0) {
                    final long aCanonical1 = mEqualityIndex.getCanonical(aValue1);
                    final long aCanonical2 = mEqualityIndex.getCanonical(aValue2);
                    // With both ends bound, the solution passes unchanged only when both ids share
                    // a canonical id, e.g. ids 7 and 9 that both have canonical 7 pass, and it is
                    // dropped otherwise.
                    return aCanonical1 == aCanonical2 ? Iterators.singletonIterator(theSoln) : Iterators.<Solution>emptyIterator();
                }
                else {
                    // With only the subject bound, the object receives the subject's canonical id,
                    // not each of its equivalents.
                    theSoln.set(mVar2.getName(), mEqualityIndex.getCanonical(aValue1));
                    return Iterators.singletonIterator(theSoln);
                }
            }
            else {
                if (aValue2 != 0) {
                    theSoln.set(mVar1.getName(), mEqualityIndex.getCanonical(aValue2));
                    return Iterators.singletonIterator(theSoln);
                }
                else {
                    // With neither end bound, each tuple of the index becomes one result, binding
                    // the subject to the tuple's id and the object to its canonical id.
                    return new UnmodifiableIterator<Solution>() {
                        private SkippingIterator<EqualityTuple> mIt = mEqualityIndex.iterator();

                        @Override
                        public boolean hasNext() {
                            return mIt.hasNext();
                        }

                        @Override
                        public Solution next() {
                            EqualityTuple aEqTuple = mIt.next();
                            theSoln.set(mVar1.getName(), aEqTuple.getID());
                            theSoln.set(mVar2.getName(), aEqTuple.getCanonical());
                            // The same Solution instance is updated and returned for every tuple,
                            // so each result holds its values only until next is called again.
                            return theSoln;
                        }
                    };
                }
            }
        } catch (Exception e) {
            // Any failure, including an index error, surfaces as an OperatorException.
            throw new OperatorException(e);
        }
    }

    @Override
    public Collection<Integer> getVars() {
        return mVars;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "SameAs" + getVars();
    }
}
