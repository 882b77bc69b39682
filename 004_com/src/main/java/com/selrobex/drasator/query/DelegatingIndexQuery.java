/*
 * Wraps one IndexQuery and forwards every call declared here to it unchanged, so a subclass can
 * override only the calls it needs while the rest reach the wrapped query. Guava's
 * ForwardingObject also builds toString from delegate(). The explain(boolean) and
 * execute(OnQueryEnd) defaults from Query are not overridden; they call this object's explain()
 * and execute(), which then forward.
 */
package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.google.common.collect.ForwardingObject;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public class DelegatingIndexQuery<T extends QueryResult> extends ForwardingObject implements IndexQuery<T> {

	/**
	 * Set once by the constructor and never replaced, so every call through this wrapper reaches
	 * the same query.
	 */
	private final IndexQuery<T> mQuery;

	public DelegatingIndexQuery(IndexQuery<T> theQuery) {
		mQuery = theQuery;
	}

	/**
	 * ForwardingObject builds toString from this reference, so printing the wrapper prints the
	 * wrapped query.
	 */
	@Override
	protected Object delegate() {
		return mQuery;
	}

	/**
	 * Returns whatever the wrapped query returns rather than this wrapper, so calls chained onto
	 * the result go straight to that object and bypass subclass overrides. The limit, offset,
	 * timeout, hint and parameter setters below behave the same way.
	 */
	@Override
	public IndexQuery<T> dataset(Dataset theDatasets) {
		return mQuery.dataset(theDatasets);
	}

	@Override
	public boolean isAsk() {
		return mQuery.isAsk();
	}

	@Override
	public boolean isGraph() {
		return mQuery.isGraph();
	}

	@Override
	public boolean isSelect() {
		return mQuery.isSelect();
	}

	@Override
	public boolean isPath() {
		return mQuery.isPath();
	}

	/**
	 * The interface reserves -1 (NO_LIMIT) for no limit, and offset() uses NO_OFFSET the same way.
	 */
	@Override
	public long limit() {
		return mQuery.limit();
	}

	@Override
	public IndexQuery<T> limit(long theLimit) {
		return mQuery.limit(theLimit);
	}

	@Override
	public long offset() {
		return mQuery.offset();
	}

	@Override
	public IndexQuery<T> offset(long theOffset) {
		return mQuery.offset(theOffset);
	}

	@Override
	public IndexQuery<T> timeout(long theTimeout) {
		return mQuery.timeout(theTimeout);
	}

	@Override
	public T execute() throws QueryExecutionFailure {
		return mQuery.execute();
	}

	@Override
	public String explain() throws QueryExecutionFailure {
		return mQuery.explain();
	}

	/**
	 * Forwarded explicitly so the wrapped query's own profile runs; the default in Query would
	 * instead return explain().
	 */
	@Override
	public String profile() throws QueryExecutionFailure {
		return mQuery.profile();
	}

	@Override
	public String getBaseIRI() {
		return mQuery.getBaseIRI();
	}

	@Override
	public Dataset getDataset() {
		return mQuery.getDataset();
	}

	@Override
	public ExecutionMonitor getMonitor() {
		return mQuery.getMonitor();
	}

	@Override
	public Map<String, Value> getParameters() {
		return mQuery.getParameters();
	}

	/**
	 * The declared return type is the wider Query, so a chain continuing from here sees only Query
	 * methods, not limit or offset.
	 */
	@Override
	public Query<T> hint(final String theName, final String theValue) {
		return mQuery.hint(theName, theValue);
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
	 * The type of the value picks which overload of the wrapped query runs, and that query decides
	 * how the value is converted.
	 */
	@Override
	public Query<T> parameter(String theName, Object theObj) {
		return mQuery.parameter(theName, theObj);
	}

	@Override
	public Query<T> parameter(String theName, URI theURI) {
		return mQuery.parameter(theName, theURI);
	}

	@Override
	public Query<T> parameter(String theName, boolean theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, byte theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, Date theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, double theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, float theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, GregorianCalendar theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, int theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, long theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, short theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, String theValue) {
		return mQuery.parameter(theName, theValue);
	}

	@Override
	public Query<T> parameter(String theName, Value theValue) {
		return mQuery.parameter(theName, theValue);
	}

	/**
	 * getMonitor reads the monitor back from the same wrapped query.
	 */
	@Override
	public void setMonitor(ExecutionMonitor theMonitor) {
		mQuery.setMonitor(theMonitor);
	}
}
