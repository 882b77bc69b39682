/*
 * Wraps another Query and forwards each call to it, giving subclasses a base where they override
 * only what they change. Setters such as dataset, timeout, hint and every parameter overload
 * forward the call and then return this wrapper rather than the wrapped query, so a chained call
 * stays on the wrapper. Getters, execute, explain and setMonitor return whatever the wrapped query
 * returns.
 */
package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryExecutionFailure;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Simple class to delegate methods to another query
 */
public abstract class DelegatingQuery<T> implements Query<T> {
    /**
     * Never reassigned. The constructor does not check for null, so a null query shows up as a
     * NullPointerException on the first forwarded call.
     */
    private final Query<T> mQuery;

    public DelegatingQuery(Query<T> theQuery) {
        this.mQuery = theQuery;
    }

    /**
     * Subclasses narrow this to the wrapped query's sub-interface; DelegatingReadQuery and
     * DelegatingUpdateQuery cast it back to their own type.
     */
    protected Query<T> delegate() {
        return mQuery;
    }

    /**
     * Returning this instead of the wrapped query's result keeps the wrapper in the call chain.
     */
    @Override
    public Query<T> dataset(Dataset theDataset) {
        mQuery.dataset(theDataset);
        return this;
    }

    @Override
    public Query<T> timeout(long theTimeout) {
        mQuery.timeout(theTimeout);
        return this;
    }

    /**
     * Goes to the wrapped query's no-argument execute, not to this class's execute(OnQueryEnd). A
     * subclass that overrides only the handler variant is therefore not reached through this
     * method.
     */
    @Override
    public T execute() throws QueryExecutionFailure {
        return mQuery.execute();
    }

    @Override
    public T execute(OnQueryEnd onEnd) throws QueryExecutionFailure {
        return mQuery.execute(onEnd);
    }

    /**
     * Likewise calls the wrapped explain() directly, bypassing any override of explain(boolean) in
     * a subclass.
     */
    @Override
    public String explain() throws QueryExecutionFailure {
        return mQuery.explain();
    }

    @Override
    public String explain(boolean theVerbose) throws QueryExecutionFailure {
        return mQuery.explain(theVerbose);
    }

    @Override
    public String getBaseIRI() {
        return mQuery.getBaseIRI();
    }

    @Override
    public Dataset getDataset() {
        return mQuery.getDataset();
    }

    /**
     * The monitor lives on the wrapped query, so setMonitor below sets it there and this getter
     * reads it from there.
     */
    @Override
    public ExecutionMonitor getMonitor() {
        return mQuery.getMonitor();
    }

    @Override
    public Map<String, Value> getParameters() {
        return mQuery.getParameters();
    }

    @Override
    public Query<T> hint(final String theName, final String theValue) {
        mQuery.hint(theName, theValue);
        return this;
    }

    @Override
    public Map<String, String> getHints() {
        return mQuery.getHints();
    }

    @Override
    public String getQueryString() {
        return mQuery.getQueryString();
    }

    @Override
    public long getTimeout() {
        return mQuery.getTimeout();
    }

    /**
     * Every parameter overload follows the same rule: the value is stored on the wrapped query and
     * the wrapper is returned.
     */
    @Override
    public Query<T> parameter(String theName, Object theObj) {
        mQuery.parameter(theName, theObj);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, URI theURI) {
        mQuery.parameter(theName, theURI);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, boolean theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, byte theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, Date theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, double theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, float theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, GregorianCalendar theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, int theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, long theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, short theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, String theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public Query<T> parameter(String theName, Value theValue) {
        mQuery.parameter(theName, theValue);
        return this;
    }

    @Override
    public void setMonitor(ExecutionMonitor theMonitor) {
        mQuery.setMonitor(theMonitor);
    }

    /**
     * The wrapped query's text: the query manager and the query events read a query's text from its toString.
     */
    @Override
    public String toString() {
        return mQuery.toString();
    }
}
