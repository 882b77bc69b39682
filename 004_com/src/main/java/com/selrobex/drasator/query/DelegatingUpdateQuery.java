/*
 * Wraps one UpdateQuery and forwards each declared call to it, so a subclass can change selected
 * calls while the rest reach the wrapped update. The constructor is protected, so an instance is
 * made only through a subclass or from this package. Unlike the other builder calls, timeout
 * returns this wrapper, which keeps chained calls on it.
 */
package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.google.common.collect.ForwardingObject;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryExecutionFailure;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class DelegatingUpdateQuery extends ForwardingObject implements UpdateQuery {

	private final UpdateQuery mQuery;

	protected DelegatingUpdateQuery(UpdateQuery theQuery) {
		mQuery = theQuery;
	}

	@Override
	public String getBaseIRI() {
		return mQuery.getBaseIRI();
	}

	/**
	 * Narrowed to UpdateQuery; ForwardingObject also builds toString from it.
	 */
	@Override
	protected UpdateQuery delegate() {
		return mQuery;
	}

	/**
	 * Each parameter overload returns the wrapped query's result, not this wrapper, so chaining
	 * onward leaves the wrapper. The value's type picks which overload of the wrapped query runs.
	 */
	@Override
	public UpdateQuery parameter(String theName, Object theObj) {
		return mQuery.parameter(theName, theObj);
	}

	@Override
	public UpdateQuery parameter(String theName, Value theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, int theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, long theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, float theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, double theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, short theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, boolean theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, byte theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, String theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, Date theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, GregorianCalendar theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(String theName, URI theURI) {
		return mQuery.parameter(theName, theURI);
	}

	@Override
	public Map<String, Value> getParameters() {
		return mQuery.getParameters();
	}

	@Override
	public UpdateQuery dataset(Dataset theDatasets) {
		return mQuery.dataset(theDatasets);
	}

	@Override
	public Dataset getDataset() {
		return mQuery.getDataset();
	}

	@Override
	public long getTimeout() {
		return mQuery.getTimeout();
	}

	/**
	 * The wrapped query's return value is discarded and this is returned instead. A chain such as
	 * timeout(t).execute() therefore still passes through any subclass override of execute.
	 */
	@Override
	public UpdateQuery timeout(long theTimeout) {
		mQuery.timeout(theTimeout);

		return this;
	}

	/**
	 * profile is not overridden here, so the default in Query calls this explain(), which
	 * forwards. The wrapped query's own profile is never reached through this wrapper.
	 */
	@Override
	public String explain() throws QueryExecutionFailure {
		return mQuery.explain();
	}

	/**
	 * Void admits only null, so this returns null or throws the QueryExecutionFailure raised by
	 * the wrapped query.
	 */
	@Override
	public Void execute() throws QueryExecutionFailure {
		return mQuery.execute();
	}

	@Override
	public void setMonitor(ExecutionMonitor theMonitor) {
		mQuery.setMonitor(theMonitor);
	}

	@Override
	public ExecutionMonitor getMonitor() {
		return mQuery.getMonitor();
	}

	@Override
	public String getQueryString() {
		return mQuery.getQueryString();
	}
}
