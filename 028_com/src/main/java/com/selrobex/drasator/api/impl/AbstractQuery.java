/*
 * Holds the state every query object shares: the query text and base URI fixed at construction,
 * named parameter bindings, a dataset, ordered hints and a reasoning schema. Each setter changes
 * this object and returns it, so calls can be chained, and subclasses narrow the return types by
 * overriding and casting. The typed parameter overloads each turn a Java value into a literal and
 * pass it to parameter(String, Value), which stores it, or removes the name when the value is
 * null. The generic parameter(String, Object) picks the overload from the runtime type of its
 * argument.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Dates;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.api.Query;
import com.google.common.collect.Maps;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.net.URI;
import java.util.Date;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.selrobex.common.rdf.query.SPARQLUtil.getString;
import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.drasator.stark.Values.literal;

public abstract class AbstractQuery<T> implements Query<T> {

	protected final String mQuery;

	private final String mBaseURI;

	/**
	 * Bindings are keyed by parameter name. Each name holds at most one value, so a later call for
	 * the same name replaces the earlier value. As a hash map, it keeps no iteration order.
	 */
	protected final Map<String, Value> mBindings = Maps.newHashMap();

	/**
	 * Starts as the no-dataset value and never becomes null, because dataset(Dataset) rejects
	 * null.
	 */
	protected Dataset mDataset = Datasets.NO_DATASET;

	/**
	 * Query hints by name, in the order they were set.
	 */
	private final Map<String, String> mHints = new LinkedHashMap<>();

	/**
	 * Null means no schema has been set; reasoning(boolean) and schema(String) both overwrite it.
	 */
	protected String mSchema = null;

	protected AbstractQuery(String theQueryStr, String theBaseURI) {
		mQuery = theQueryStr;
		mBaseURI = theBaseURI;
	}

	@Override
	public String toString() {
		// Renders the query text together with the current bindings and dataset through
		// SPARQLUtil.getString, so the output reflects the parameters set so far.
		return getString(mQuery, -1, -1, mBindings, dataset());
	}

	@Override
	public String queryString() {
		return mQuery;
	}

	@Override
	public String baseURI() {
		return mBaseURI;
	}

	@Override
	public Map<String, Value> parameters() {
		// Returns the backing map itself, not a copy, so changes made through it alter this
		// query's bindings directly.
		return mBindings;
	}

	@Override
	public Query<T> hint(final String theName, final String theValue) {
		// A null name or value throws NullPointerException before anything is stored. Setting an
		// existing name replaces its value but keeps its original position in the order.
		mHints.put(checkNotNull(theName), checkNotNull(theValue));
		return this;
	}

	@Override
	public Map<String, String> hints() {
		// Read-only view: it shows later hint calls, but the caller cannot modify it.
		return Collections.unmodifiableMap(mHints);
	}

	@Override
	public Dataset dataset() {
		return mDataset;
	}

	@Override
	public Query<T> dataset(Dataset theDataset) {
		mDataset = checkNotNull(theDataset, "Dataset cannot be null, use Datasets#NO_DATASET to reset this property.");
		return this;
	}

	@Override
	public boolean isReasoningEnabled() {
		return mSchema != null;
	}

	/**
	 * Enable/disable reasoning for the query
	 * <p/>
	 * If turned on, the reasoning schema already set for this query (via {@link #schema(String)}) is kept,
	 * otherwise the "default" schema is used.
	 * <p/>
	 * If turned off, the schema of this query is set to {@link Schemas#NULL}.
	 *
	 * @param theReasoningFlag a flag to indicate if this query should perform reasoning or not.
	 * @return this query object
	 */
	@Override
	public Query<T> reasoning(final boolean theReasoningFlag) {
		// Example: after schema("s"), reasoning(true) keeps "s", and with no schema set it becomes
		// "default". reasoning(false) replaces whatever was set with Schemas.NULL.
		mSchema = theReasoningFlag ? firstNonNull(mSchema, "default") : Schemas.NULL;

		return this;
	}

	/**
	 * Sets the reasoning schema for this query.
	 *
	 * @param theSchema the new reasoning schema
	 * @return this query
	 */
	@Override
	public Query<T> schema(String theSchema) {
		// No check is made, so null is accepted and puts the query back in the no-schema state.
		mSchema = theSchema;
		return this;
	}

	/**
	 * Returns the schema set for this query.
	 *
	 * @return the schema, or null if none has been set
	 */
	@Override
	public String getSchema() {
		return mSchema;
	}

	@Override
	public Query<T> parameter(String theName, Object theObj) {
		// Null clears the binding rather than storing a null value.
		if (theObj == null) {
			mBindings.remove(theName);
			return this;
		}

		// Value is tested first, so an already built literal or resource is stored as it is. The
		// other branches unbox the argument and forward it to the matching typed overload; for
		// example, Long 7L goes to parameter(String, long) and becomes literal(7L).
		if (theObj instanceof Value) {
			return parameter(theName, (Value)theObj);
		}
		else if (theObj instanceof Boolean) {
			return parameter(theName, ((Boolean)theObj).booleanValue());
		}
		else if (theObj instanceof Long) {
			return parameter(theName, ((Long)theObj).longValue());
		}
		else if (theObj instanceof Integer) {
			return parameter(theName, literal((Integer) theObj));
		}
		else if (theObj instanceof Float) {
			return parameter(theName, ((Float)theObj).floatValue());
		}
		else if (theObj instanceof Double) {
			return parameter(theName, ((Double)theObj).doubleValue());
		}
		else if (theObj instanceof Short) {
			return parameter(theName, ((Short)theObj).shortValue());
		}
		else if (theObj instanceof Date) {
			return parameter(theName, (Date)theObj);
		}
		else if (theObj instanceof Byte) {
			return parameter(theName, ((Byte)theObj).byteValue());
		}
		else if (theObj instanceof GregorianCalendar) {
			return parameter(theName, (GregorianCalendar)theObj);
		}
		else if (theObj instanceof URI) {
			return parameter(theName, (URI) theObj);
		}
		else if (theObj instanceof String) {
			return parameter(theName, (String)theObj);
		}

		// Any other type, such as a Character or a BigDecimal, ends here with an
		// IllegalArgumentException that names its class.
		throw new IllegalArgumentException("Unsupported parameter type: " + theObj.getClass().getName());
	}

	@Override
	public Query<T> parameter(String theName, Value theValue) {
		// A null Value removes the name, the same as the null case of the Object overload.
		if (theValue == null) {
			mBindings.remove(theName);
		}
		else {
			mBindings.put(theName, theValue);
		}

		return this;
	}

	@Override
	public Query<T> parameter(String theName, int theValue) {
		return parameter(theName, literal(theValue));
	}

	@Override
	public Query<T> parameter(String theName, long theValue) {
		return parameter(theName, literal(theValue));
	}

	@Override
	public Query<T> parameter(String theName, float theValue) {
		return parameter(theName, literal(theValue));
	}

	@Override
	public Query<T> parameter(String theName, double theValue) {
		return parameter(theName, literal(theValue));
	}

	@Override
	public Query<T> parameter(String theName, short theValue) {
		return parameter(theName, literal(theValue));
	}

	@Override
	public Query<T> parameter(String theName, boolean theValue) {
		return parameter(theName, literal(theValue));
	}

	@Override
	public Query<T> parameter(String theName, byte theValue) {
		return parameter(theName, literal(theValue));
	}

	@Override
	public Query<T> parameter(String theName, String theValue) {
		// Strings are bound as literals typed STRING, not as IRIs; the URI overload is the one
		// that marks a value as a URI.
		return parameter(theName, literal(theValue, Datatype.STRING));
	}

	@Override
	public Query<T> parameter(String theName, Date theValue) {
	    // The Date is first passed through Dates.date, then bound with the DATE datatype.
	    return parameter(theName, literal(Dates.date(theValue), Datatype.DATE));
	}

	@Override
	public Query<T> parameter(String theName, GregorianCalendar theValue) {
		return parameter(theName, literal(theValue));
	}

    @Override
    public Query<T> parameter(String theName, URI theURI) {
        // The URI is bound as a literal of its text, typed ANYURI. A null URI reaches toString and
        // throws NullPointerException rather than clearing the binding.
        return parameter(theName, literal(theURI.toString(), Datatype.ANYURI));
    }
}
