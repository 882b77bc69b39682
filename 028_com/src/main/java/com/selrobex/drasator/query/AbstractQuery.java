/*
 * Holds the shared state of a query (query text, base IRI, dataset, timeout, execution monitor and
 * named parameter bindings) and exposes it through chainable setters that each return this. Every
 * typed parameter overload turns its argument into a Value literal and funnels into
 * parameter(String, Value), which alone writes the binding map. The Object overload dispatches by
 * runtime type to those same overloads. toString hands the text, bindings and dataset to
 * SPARQLUtil.getString with no offset or limit.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.base.Dates;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.vocabs.XSD;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

public abstract class AbstractQuery<T> implements Query<T> {

	/** The bindings */
	private final Map<String, Value> mBindings = Maps.newHashMap();

	/** The query string */
	private final String mQuery;

	/** The base URI */
	private final String mBaseURI;

	/** The datasets */
	private Dataset mDataset = Datasets.NO_DATASET;

	/** The timeout for the query's execution */
	private long mTimeout = -1L;

	/** The monitor that tracks query execution */
	private ExecutionMonitor mExecutionMonitor;

	protected AbstractQuery(final String theQueryStr, final String theBaseURI) {
		// The base URI is not checked and may be null, but a null query string fails here with a
		// NullPointerException carrying this message.
		mQuery = Preconditions.checkNotNull(theQueryStr, "Query string cannot be null");
		mBaseURI = theBaseURI;
		mExecutionMonitor = ExecutionMonitor.noop();
	}

	@Override
	public Dataset getDataset() {
		return mDataset;
	}

	@Override
	public Query<T> dataset(final Dataset theDataset) {
		// Passing null resets to Datasets.NO_DATASET, so getDataset never returns null.
		mDataset = MoreObjects.firstNonNull(theDataset, Datasets.NO_DATASET);

		return this;
	}

	@Override
	public String toString() {
		// The two -1 arguments fill the offset and limit slots; a plain query has neither, and
		// AbstractReadQuery overrides this to pass its own.
		return SPARQLUtil.getString(mQuery, -1L, -1L, getParameters(), getDataset());
	}

	@Override
	public String getQueryString() {
		return mQuery;
	}

	@Override
	public String getBaseIRI() {
		return mBaseURI;
	}

	@Override
	public void setMonitor(final ExecutionMonitor theMonitor) {
		mExecutionMonitor = theMonitor;
	}

	@Override
	public ExecutionMonitor getMonitor() {
		return mExecutionMonitor;
	}

	@Override
	public long getTimeout() {
		return mTimeout;
	}

	@Override
	public Query<T> timeout(final long theTimeout) {
		mTimeout = theTimeout;

		// The timeout goes only to the monitor current at this moment; a monitor installed later
		// through setMonitor does not receive it unless timeout is called again.
		mExecutionMonitor.setTimeout(mTimeout);
		return this;
	}

	@Override
	public Query<T> parameter(final String theName, final Object theObj) {
		// Null clears any binding for the name rather than storing a null.
		if (theObj == null) {
			mBindings.remove(theName);
			return this;
		}
		else if (theObj instanceof Value) {
			return parameter(theName, (Value) theObj);
		}
		else if (theObj instanceof Boolean) {
			return parameter(theName, (boolean) theObj);
		}
		else if (theObj instanceof Long) {
			return parameter(theName, (long) theObj);
		}
		else if (theObj instanceof Integer) {
			return parameter(theName, (int) theObj);
		}
		else if (theObj instanceof Float) {
			return parameter(theName, (float) theObj);
		}
		else if (theObj instanceof Double) {
			return parameter(theName, (double) theObj);
		}
		else if (theObj instanceof Short) {
			return parameter(theName, (short) theObj);
		}
		else if (theObj instanceof Date) {
			return parameter(theName, (Date) theObj);
		}
		else if (theObj instanceof Byte) {
			return parameter(theName, (byte) theObj);
		}
		else if (theObj instanceof GregorianCalendar) {
			return parameter(theName, (GregorianCalendar) theObj);
		}
		else if (theObj instanceof URI) {
			return parameter(theName, (URI) theObj);
		}
		else if (theObj instanceof String) {
			return parameter(theName, (String) theObj);
		}

		// An object of any other type, such as a List, binds nothing and leaves an existing
		// binding for the name unchanged.
		return this;
	}

	@Override
	public Query<T> parameter(final String theName, final Value theValue) {
		// Single write point for the binding map; every other overload ends here.
		if (theValue == null) {
			mBindings.remove(theName);
		}
		else {
			mBindings.put(theName, theValue);
		}

		return this;
	}

	@Override
	public Query<T> parameter(final String theName, final int theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final long theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final float theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final double theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final short theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final boolean theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final byte theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final String theValue) {
		// Strings become literals typed xsd:string rather than IRIs.
		return parameter(theName, Values.literal(theValue, XSD.STRING));
	}

	@Override
	public Query<T> parameter(final String theName, final Date theValue) {
		// The Date is first converted by Dates.date and the result typed xsd:date.
		return parameter(theName, Values.literal(Dates.date(theValue), XSD.DATE));
	}

	@Override
	public Query<T> parameter(final String theName, final GregorianCalendar theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final URI theURI) {
		// A java.net.URI is bound as an xsd:anyURI typed literal of its string form, not as an IRI
		// value.
		return parameter(theName, Values.literal(theURI.toString(), XSD.ANYURI));
	}

	@Override
	public Map<String, Value> getParameters() {
		// Returns the live map, not a copy, so callers that change it change the bindings that
		// toString and subclasses see.
		return mBindings;
	}

}
