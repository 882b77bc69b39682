/*
 * Wraps another IndexQuery and hands every call straight to it, so a subclass can override only
 * the calls it needs to change. Guava's ForwardingObject builds toString from delegate(). Each
 * builder-style method returns the wrapped query's own result rather than this wrapper.
 */
package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.google.common.collect.ForwardingObject;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;

public class DelegatingIndexQuery<T extends QueryResult> extends ForwardingObject implements IndexQuery<T> {

	/**
	 * The wrapped query, set once in the constructor; a null argument is not checked and fails
	 * only when a method is first called.
	 */
	private final IndexQuery<T> mQuery;

	public DelegatingIndexQuery(IndexQuery<T> theQuery) {
		mQuery = theQuery;
	}

	@Override
	protected Object delegate() {
		return mQuery;
	}

	@Override
	public IndexQuery<T> dataset(Dataset theDataset) {
		return mQuery.dataset(theDataset);
	}

	public boolean isAsk() {
		return mQuery.isAsk();
	}

	public boolean isGraph() {
		return mQuery.isGraph();
	}

	public boolean isSelect() {
		return mQuery.isSelect();
	}

	public boolean isPath() {
		return mQuery.isPath();
	}

	public long limit() {
		return mQuery.limit();
	}

	/**
	 * The limit, offset and timeout setters below return the inner query's result in the same way.
	 */
	public IndexQuery<T> limit(long theLimit) {
		return mQuery.limit(theLimit);
	}

	public long offset() {
		return mQuery.offset();
	}

	public IndexQuery<T> offset(long theOffset) {
		return mQuery.offset(theOffset);
	}

	public IndexQuery<T> timeout(long theTimeout) {
		return mQuery.timeout(theTimeout);
	}

	/**
	 * The result type T passes through unchanged from the wrapped query.
	 */
	public T execute() throws QueryEvaluationException {
		return mQuery.execute();
	}

	public String explain() throws QueryEvaluationException {
		return mQuery.explain();
	}

	public String getBaseIRI() {
		return mQuery.getBaseIRI();
	}

	public Dataset getDataset() {
		return mQuery.getDataset();
	}

	public ExecutionMonitor getMonitor() {
		return mQuery.getMonitor();
	}

	public Map<String, Value> getParameters() {
		return mQuery.getParameters();
	}

	public String getQueryString() {
		return mQuery.getQueryString();
	}

	public long getTimeout() {
		return mQuery.getTimeout();
	}

	/**
	 * Each parameter overload forwards the name and value unchanged and returns the inner query's
	 * result, typed here as Query<T>.
	 */
	public Query<T> parameter(String theName, Object theObj) {
		return mQuery.parameter(theName, theObj);
	}

	public Query<T> parameter(String theName, URI theURI) {
		return mQuery.parameter(theName, theURI);
	}

	public Query<T> parameter(String theName, boolean theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, byte theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, Date theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, double theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, float theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, GregorianCalendar theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, int theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, long theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, short theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, String theValue) {
		return mQuery.parameter(theName, theValue);
	}

	public Query<T> parameter(String theName, Value theValue) {
		return mQuery.parameter(theName, theValue);
	}

	/**
	 * The monitor is stored on the wrapped query, so getMonitor reads it back from there.
	 */
	public void setMonitor(ExecutionMonitor theMonitor) {
		mQuery.setMonitor(theMonitor);
	}
}
