/*
 * Keeps the name and the add-missing flag that update functions share; toString returns the name
 * and addsMissing returns the flag, while subclasses supply the update itself.
 */
package com.selrobex.drasator.index;

/**
 * <p>Base class for {@link IndexUpdateFunction} implementations</p>
 *
 */
public abstract class AbstractIndexUpdateFunction<T> implements IndexUpdateFunction<T>
{

    private final String mName;

    private final boolean mAddsMissing;

    public AbstractIndexUpdateFunction(String theName, boolean theAddsMissing) {
        mName = theName;
        mAddsMissing = theAddsMissing;
    }

    @Override
    public boolean addsMissing() {
        return mAddsMissing;
    }

    @Override
    public String toString() {
        return mName;
    }
}
