/*
 * Wraps a select query that runs through the connection's executeSelectPlan rather than
 * executeSelect, yet still yields a SelectQueryResult. All configuration, including schema, is
 * stored by AbstractConnectionReadQuery. Every override here delegates to it and casts the
 * returned object to SelectPlanQuery, so chained calls keep that type. Settings count only if they
 * are made before execute, which passes the whole object to the connection.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.SelectQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public class SelectPlanQueryImpl extends AbstractConnectionReadQuery<SelectQueryResult> implements SelectPlanQuery {


	public SelectPlanQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		// The query text and base go unchanged to the base constructor.
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public SelectQueryResult execute() throws DrasatorException {
		// Hands this object, with its dataset, paging, timeout, reasoning, schema and parameters,
		// to executeSelectPlan and returns its result directly.
		return mConn.executeSelectPlan(this);
	}

	@Override
	public SelectPlanQuery dataset(final Dataset theDataset) {
		// The cast assumes the base method returns this object, and if it returned another type
		// the call would throw ClassCastException.
		return (SelectPlanQuery) super.dataset(theDataset);
	}

	@Override
	public SelectPlanQuery offset(final long theOffset) {
		// offset and limit are long values forwarded as given, with no range check here, so a
		// negative value reaches the base class unchanged.
		return (SelectPlanQuery) super.offset(theOffset);
	}

	@Override
	public SelectPlanQuery limit(final long theLimit) {
		return (SelectPlanQuery) super.limit(theLimit);
	}

	@Override
	public SelectPlanQuery timeout(final long theTimeout) {
		return (SelectPlanQuery) super.timeout(theTimeout);
	}

	@Override
	public SelectPlanQuery reasoning(final boolean theReasoningType) {
		// Sets the reasoning flag through the base class, narrowed for chaining.
		return (SelectPlanQuery) super.reasoning(theReasoningType);
	}

	@Override
	public SelectPlanQuery schema(final String theSchema) {
		// schema is overridden only to narrow the return type, and its value is held by the base
		// class.
		return (SelectPlanQuery) super.schema(theSchema);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final Value theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final int theValue) {
		// Overloads are chosen at compile time: parameter("x", 3) binds to this int version and
		// parameter("x", 3L) to the long one.
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final long theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final float theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final double theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final short theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final boolean theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final byte theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final String theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final Date theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (SelectPlanQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final URI theURI) {
		return (SelectPlanQuery) super.parameter(theName, theURI);
	}

	@Override
	public SelectPlanQuery parameter(final String theName, final Object theObj) {
		// This is the fallback for any value that no typed overload matches, such as a boxed
		// Integer, whose static type selects this version.
		return (SelectPlanQuery) super.parameter(theName, theObj);
	}
}
