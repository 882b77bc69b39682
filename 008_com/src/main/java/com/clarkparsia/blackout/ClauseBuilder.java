/*
 * A fluent builder that collects a clause's head, body, optional main and side premises and
 * optional original object, then picks one of three clause types in buildClause. Each setter
 * overwrites its field and returns the same builder, so calls chain in any order. Fields stay set
 * after building, so reset is needed before reusing one builder for an unrelated clause.
 */
package com.clarkparsia.blackout;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Collection;

public final class ClauseBuilder<T> {

    /**
     * Starts as an empty list, so a clause built without calling body() gets an empty body instead
     * of null.
     */
    private Iterable<Term> mBody = ImmutableList.of();

    private Term mHead;

    private Clause mMain;

    private Clause mSide;

    private T mOriginal;

    private ClauseBuilder() {

    }

    public static <T> ClauseBuilder<T> newClause() {
        return new ClauseBuilder<T>();
    }

    /**
     * Presetting the original means buildClause will produce an ObjectClauseImpl.
     */
    public static <T> ClauseBuilder<T> newClause(T theAxiom) {
        return new ClauseBuilder<T>().original(theAxiom);
    }

    public ClauseBuilder<T> reset() {
        mBody = ImmutableList.of();
        mHead = null;
        mMain = null;
        mSide = null;
        mOriginal = null;
        return this;
    }

    public ClauseBuilder<T> head(Term theHead) {
        mHead = theHead;
        return this;
    }

    public ClauseBuilder<T> mainPremise(Clause theMain) {
        mMain = theMain;
        return this;
    }

    public ClauseBuilder<T> sidePremise(Clause theSide) {
        mSide = theSide;
        return this;
    }

    public ClauseBuilder<T> original(T theOriginal) {
        mOriginal = theOriginal;
        return this;
    }

    public ClauseBuilder<T> body(Collection<Term> theBodyAtoms) {
        mBody = theBodyAtoms;
        return this;
    }

    public ClauseBuilder<T> body(Term... theTerm) {
        // The list is a fixed-size view backed by the varargs array, not a separate copy.
        mBody = Arrays.asList(theTerm);
        return this;
    }

    /**
     * Build the clause: an original-object clause if an original is set, an inferred clause if both premises are
     * set, a plain clause otherwise. Variables are renamed in the result.
     *
     * @return the built clause
     */
    public Clause buildClause() {
        Clause result;
        // The original wins: when it is set, any premises are ignored, and a single premise
        // without the other falls through to a plain ClauseImpl.
        if (mOriginal != null) {
            result = new ObjectClauseImpl<T>(mBody, mHead, mOriginal);
        }
        else
        if (mMain != null && mSide != null) {
            result = new InferredClauseImpl(mBody, mHead, mMain, mSide);
        }
        else {
            result = new ClauseImpl(mBody, mHead);
        }

        // The caller gets whatever renameVariables returns for the chosen clause.
        return ClauseUtilities.renameVariables(result);
    }
}
