/*
 * Adds LIMIT and OFFSET state to the base query and narrows the fluent setters' return type to
 * IndexQuery. Each setter either stores its value here or delegates to AbstractQuery and casts the
 * result, which that class returns as this, so chains such as limit(10).parameter(...) keep the
 * index-query type. Both clause values start at -1, meaning unset.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * <p>A common base class for storing the state of {@code LIMIT} and {@code OFFSET} clauses</p>
 *
 */
public abstract class AbstractIndexQuery<T extends QueryResult> extends AbstractQuery<T> implements IndexQuery<T> {

    /**
     * The value of the OFFSET clause or -1 if one has not been set
     */
    private long mOffset = -1L;

    /**
     * The value of the LIMIT clause or -1 if one has not been set
     */
    private long mLimit = -1L;

    /**
     * @see AbstractQuery#AbstractQuery(String,String)
     */
    protected AbstractIndexQuery(final String theQueryStr, final String theBaseURI) {
        // The base constructor rejects a null query string with a NullPointerException.
        super(theQueryStr, theBaseURI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractIndexQuery<T> dataset(final Dataset theDataset) {
        // The base maps a null dataset to Datasets.NO_DATASET and returns this, so the cast holds.
        return (AbstractIndexQuery<T>) super.dataset(theDataset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexQuery<T> limit(final long theLimit) {
        // Stored unchecked: zero or negative values are kept exactly as given.
        mLimit = theLimit;

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexQuery<T> offset(final long theOffset) {
        mOffset = theOffset;

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The base toString passes -1 for both clauses; this override passes the stored offset and
        // limit instead.
        return SPARQLUtil.getString(getQueryString(), mOffset, mLimit, getParameters(), getDataset());
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final Value theValue) {
        // Each parameter overload delegates to AbstractQuery, which turns the argument into a
        // literal Value, binds it and returns this. The cast only narrows the type.
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final Object theObj) {
        // The base dispatches on the runtime type to the typed overloads, which resolve to the
        // overrides here. A null removes the binding, and an unsupported type throws
        // IllegalArgumentException.
        return (IndexQuery<T>) super.parameter(theName, theObj);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final URI theURI) {
        return (IndexQuery<T>) super.parameter(theName, theURI);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final boolean theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final byte theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final Date theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final double theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final float theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final GregorianCalendar theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final int theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final long theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final short theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> parameter(final String theName, final String theValue) {
        return (IndexQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public IndexQuery<T> timeout(final long theValue) {
        return (IndexQuery<T>) super.timeout(theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long offset() {
        // Returns -1 when no offset was set.
        return mOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long limit() {
        return mLimit;
    }
}
