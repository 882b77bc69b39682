/*
 * Wraps an UpdateQuery and narrows the inherited forwarding methods to the UpdateQuery type.
 * Unlike DelegatingQuery, every parameter overload here returns what the wrapped query returns, so
 * a chain continued after parameter runs on the wrapped query and leaves this wrapper. dataset and
 * timeout still return this. The constructor is protected, so only subclasses and classes in the
 * same package can create one.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Simple class to delegate to an update query.
 */
public class DelegatingUpdateQuery extends DelegatingQuery<Void> implements UpdateQuery {
    protected DelegatingUpdateQuery(UpdateQuery theQuery) {
        super(theQuery);
    }

    @Override
    public String getBaseIRI() {
        return delegate().getBaseIRI();
    }

    /**
     * The cast holds because the constructor only accepts an UpdateQuery.
     */
    @Override
    protected UpdateQuery delegate() {
        return (UpdateQuery) super.delegate();
    }

    /**
     * Passes back the wrapped query's return value rather than this, so later calls in the same
     * chain skip any override in a subclass of this wrapper. All overloads below do the same.
     */
    @Override
    public UpdateQuery parameter(String theName, Object theObj) {
        return delegate().parameter(theName, theObj);
    }

    @Override
    public UpdateQuery parameter(String theName, Value theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, int theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, long theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, float theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, double theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, short theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, boolean theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, byte theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, String theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, Date theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, GregorianCalendar theValue) {
        return delegate().parameter(theName, theValue);
    }

    @Override
    public UpdateQuery parameter(String theName, URI theURI) {
        return delegate().parameter(theName, theURI);
    }

    @Override
    public Map<String, Value> getParameters() {
        return delegate().getParameters();
    }

    /**
     * Calls the wrapped query directly and returns this wrapper. The effect matches the inherited
     * dataset, but the result is typed as UpdateQuery.
     */
    @Override
    public UpdateQuery dataset(Dataset theDataset) {
        delegate().dataset(theDataset);
        return this;
    }

    /**
     * Goes through DelegatingQuery.timeout, which forwards to the wrapped query; returning this
     * here gives the UpdateQuery type.
     */
    @Override
    public UpdateQuery timeout(long theTimeout) {
        super.timeout(theTimeout);
        return this;
    }
}
