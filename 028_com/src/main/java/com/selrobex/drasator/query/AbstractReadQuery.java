/*
 * Adds offset and limit to the shared query state, both -1 until set, and folds them into toString
 * alongside the text, bindings and dataset. Its overrides of dataset, timeout and every parameter
 * overload only call the base class and cast the result. This lets a chain of calls keep the
 * ReadQuery type and end in limit or offset. The casts hold because each base method returns this.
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
 * An implementation of a {@link ReadQuery}.
 */
public abstract class AbstractReadQuery<T extends QueryResult> extends AbstractQuery<T> implements ReadQuery<T> {

	/** offset */
	private long mOffset = -1L;

	/** limit */
	private long mLimit = -1L;

	protected AbstractReadQuery(final String theQueryStr, final String theBaseURI) {
		super(theQueryStr, theBaseURI);
	}

	@Override
	public AbstractReadQuery<T> dataset(final Dataset theDataset) {
		return (AbstractReadQuery<T>) super.dataset(theDataset);
	}

	/**
	 * Stores the limit without checking it; a negative value is kept and passed on to
	 * SPARQLUtil.getString in toString.
	 */
	@Override
	public ReadQuery<T> limit(final long theLimit) {
		mLimit = theLimit;
		return this;
	}

	@Override
	public ReadQuery<T> offset(final long theOffset) {
		mOffset = theOffset;
		return this;
	}

	@Override
	public String toString() {
		// Unlike the base version, which passes -1 for both, this passes the stored offset and
		// then the limit, in that order.
		return SPARQLUtil.getString(getQueryString(), mOffset, mLimit, getParameters(), getDataset());
	}

    @Override
    public ReadQuery<T> parameter(final String theName, final Value theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    /**
     * Goes through the base dispatch by runtime type, which calls the typed overloads virtually,
     * so each call lands in the overrides here before reaching the base code.
     */
    @Override
    public ReadQuery<T> parameter(final String theName, final Object theObj) {
        return (ReadQuery<T>) super.parameter(theName, theObj);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final URI theURI) {
        return (ReadQuery<T>) super.parameter(theName, theURI);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final boolean theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final byte theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final Date theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final double theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final float theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final GregorianCalendar theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final int theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final long theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final short theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> parameter(final String theName, final String theValue) {
        return (ReadQuery<T>) super.parameter(theName, theValue);
    }

    @Override
    public ReadQuery<T> timeout(final long theValue) {
        return (ReadQuery<T>) super.timeout(theValue);
    }

    /**
     * These getters return the stored values, so -1 means the setter was never called or -1 was
     * passed.
     */
    @Override
	public long offset() {
		return mOffset;
	}

	@Override
	public long limit() {
		return mLimit;
	}
}
