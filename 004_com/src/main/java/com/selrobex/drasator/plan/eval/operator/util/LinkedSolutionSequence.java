/*
 * Builds a solution sequence by chaining solutions through their next links, so no separate list
 * is kept. The nested builder appends each added solution at the tail and counts the additions.
 * build then wraps the builder's current head and that count. The sequence holds the builder's
 * head itself rather than a copy. Both the builder and the sequence refuse to hand out iterators
 * once closed.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

import java.util.Iterator;

/**
 * A Solution Sequence that is implemented by keeping a linked list of
 * all solutions
 *
 */
public final class LinkedSolutionSequence implements SolutionSequence {
    /**
     * The head solution
     */
    private final Solution mHead;

    /**
     * The size of the sequence
     */
    private final long mSize;

    /**
     * closed flag
     */
    private boolean mClosed = false;

    /**
     * Private, so instances come only from the builder or from the single-solution factory; the
     * head may be null when the size is 0.
     */
    private LinkedSolutionSequence(final Solution theHead,
                                   final long theSize) {
        mHead = theHead;
        mSize = theSize;
    }

    @Override
    public boolean isEmpty() {
        return mSize == 0;
    }

    @Override
    public void close() {
        // Closing only blocks later calls to iterator; size and isEmpty keep answering after
        // close.
        mClosed = true;
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        if (mClosed) {
            throw new IllegalStateException("Closed solution sequence builder");
        }
        // Each call starts a fresh walk from the head, so the sequence can be iterated more than
        // once until it is closed.
        return new LinkedSolutionIterator(mHead);
    }

    /**
     * Create a Solution Sequence from an Iterable of solutions
     */
    public static SolutionSequence of(final Iterable<Solution> theSoln) {
        try {
            // Every solution is appended through the builder, which links them in the iterable's
            // order.
            SolutionSequence.Builder aBuilder = builder();
            SolutionSequences.addAll(aBuilder, theSoln);
            return aBuilder.build();
        }
        catch (OperatorException e) {
            //never thrown
            throw new AssertionError();
        }
    }

    /**
     * Create a Solution Sequence from a single solution
     */
    public static SolutionSequence of(final Solution theSoln) {
        return new LinkedSolutionSequence(theSoln, Long.MAX_VALUE);
    }

    /**
     * Return a new Builder
     */
    public static LinkedSolutionListBuilder builder() {
        return new LinkedSolutionListBuilder();
    }

    /**
     * Return a Builder factory
     */
    public static SolutionSequence.BuilderFactory factory() {
        // The hook argument is ignored; each call to the factory yields a new, empty builder.
        return theHook -> builder();
    }

    /**
     * A Builder for a LinkedSolutionSequence
     */
    private static class LinkedSolutionListBuilder implements IterableSolutionSequenceBuilder {
        /**
         * Head and tail are both null until the first add, after which the head never changes.
         */
        private Solution mHead;
        private Solution mTail;
        private long mSize = 0;
        private boolean mClosed = false;

        @Override
        public final boolean add(final Solution theEntry) {
            // Every call counts, including a solution that was already added.
            mSize++;
            if (mTail == null) {
                mTail = theEntry;
                mHead = theEntry;
            }
            else {
                // Appending links the old tail to the new entry, so adding costs the same at any
                // length.
                mTail.setNext(theEntry);
                mTail = theEntry;
            }
            return true;
        }

        @Override
        public long size() {
            return mSize;
        }

        @Override
        public LinkedSolutionSequence build() {
            if (mClosed) {
                throw new IllegalStateException("Closed solution sequence builder");
            }
            // An empty builder yields a null head with size 0. Solutions added after build are
            // linked onto the same chain, but the built sequence keeps the size it was given.
            return new LinkedSolutionSequence(mHead, mSize);
        }

        @Override
        public void close() throws OperatorException {
            mClosed = true;
        }

        @Override
        public Iterator<Solution> iterator() {
            if (mClosed) {
                throw new IllegalStateException("Closed solution sequence builder");
            }
            return new LinkedSolutionIterator(mHead);
        }
    }
}
