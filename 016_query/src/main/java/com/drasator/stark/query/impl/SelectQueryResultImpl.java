package com.drasator.stark.query.impl;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * SELECT results held in memory. It can be read again after {@link #reset()}.
 */
public class SelectQueryResultImpl implements SelectQueryResult {

    private final List<String> mVariables;

    private final List<BindingSet> mSolutions;

    private int mIndex = 0;

    public SelectQueryResultImpl(@Nonnull final List<String> theVariables, @Nonnull final List<BindingSet> theSolutions) {
        mVariables = ImmutableList.copyOf(theVariables);
        mSolutions = new ArrayList<>(theSolutions);
    }

    /**
     * The remaining solutions of the result, which is read to its end and closed.
     */
    public SelectQueryResultImpl(@Nonnull final SelectQueryResult theResult) {
        try {
            mVariables = ImmutableList.copyOf(theResult.variables());
            mSolutions = new ArrayList<>();
            theResult.forEachRemaining(mSolutions::add);
        }
        finally {
            theResult.close();
        }
    }

    /**
     * A result with no variables and no solutions.
     */
    @Nonnull
    public static SelectQueryResultImpl empty() {
        return new SelectQueryResultImpl(Collections.emptyList(), Collections.emptyList());
    }

    @Nonnull
    @Override
    public List<String> variables() {
        return mVariables;
    }

    /**
     * The number of solutions (read or not).
     */
    public int size() {
        return mSolutions.size();
    }

    /**
     * All the solutions (read or not).
     */
    @Nonnull
    public List<BindingSet> solutions() {
        return Collections.unmodifiableList(mSolutions);
    }

    /**
     * Read the solutions again from the first.
     */
    public void reset() {
        mIndex = 0;
    }

    @Override
    public boolean hasNext() {
        return mIndex < mSolutions.size();
    }

    @Override
    public BindingSet next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mSolutions.get(mIndex++);
    }

    @Override
    public void close() {
        mIndex = mSolutions.size();
    }
}
