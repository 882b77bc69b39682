package com.drasator.stark.query.impl;

import com.drasator.stark.query.BooleanQueryResult;

import java.util.NoSuchElementException;

/**
 * The answer of an ASK query, given as a boolean: the result yields it once.
 */
public class BooleanQueryResultImpl implements BooleanQueryResult {

    private final boolean mValue;

    private boolean mRead = false;

    public BooleanQueryResultImpl(final boolean theValue) {
        mValue = theValue;
    }

    @Override
    public boolean hasNext() {
        return !mRead;
    }

    @Override
    public Boolean next() {
        if (mRead) {
            throw new NoSuchElementException();
        }
        mRead = true;
        return mValue;
    }

    @Override
    public void close() {
        mRead = true;
    }
}
