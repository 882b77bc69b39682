/*
 * Holds what query implementations share: the query string, the base URI, the dataset and named
 * parameter bindings. The typed parameter overloads turn Java values into RDF literals through one
 * shared value factory, and all of them end in parameter(String, Value). That method adds the
 * binding, or removes it on null. The Object overload picks the typed overload from the runtime
 * class. Each setter returns this, so calls can be chained.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Dates;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.api.Query;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.Dataset;

/**
 * Common query evaluation
 *
 */
public abstract class AbstractQuery<T> implements Query<T> {

	/**
	 * One factory shared by all query instances, used to build every parameter literal.
	 */
	private static final DrasatorValueFactory VF = DrasatorValueFactory.instance();

	protected final String mQuery;

	protected final String mBaseURI;

	/**
	 * Changed in place by the parameter calls. getBindings returns this same map, so subclasses
	 * see later changes.
	 */
	protected final Map<String, Value> mBindings = Maps.newHashMap();

	/**
	 * Starts as Datasets.NO_DATASET, and dataset() refuses null, so this field is never null.
	 */
	protected Dataset mDataset = Datasets.NO_DATASET;

	protected AbstractQuery(String theQueryStr, String theBaseURI) {
		mQuery = theQueryStr;
		mBaseURI = theBaseURI;
	}

	@Override
	public String toString() {
		// The query is rendered with the bindings in effect at the moment of the call.
		return SPARQLUtil.getString(mQuery, -1L, -1L, mBindings);
	}

	protected String getQueryString() {
		return mQuery;
	}

	protected String getBaseURI() {
		return mBaseURI;
	}

	protected Map<String, Value> getBindings() {
		return mBindings;
	}

	@Override
	public Query<T> dataset(Dataset theDataset) {
		// checkNotNull throws NullPointerException on null. To clear the dataset, pass
		// Datasets.NO_DATASET instead.
		mDataset = Preconditions.checkNotNull(theDataset,
		                                      "Dataset cannot be null, use Datasets#NO_DATASET to reset this property.");
		return this;
	}

	@Override
	public Query<T> parameter(String theName, Object theObj) {
		// A null value unbinds the name and does not fail. For example, parameter("x", 5) followed
		// by parameter("x", null) leaves x unbound.
		if (null == theObj) {
			mBindings.remove(theName);
			return this;
		}
		else if (theObj instanceof Value) {
			// An RDF Value is checked first, so it is bound as-is with no conversion.
			return parameter(theName, (Value) theObj);
		}
		else if (theObj instanceof Boolean) {
			return parameter(theName, ((Boolean) theObj).booleanValue());
		}
		else if (theObj instanceof Long) {
			return parameter(theName, ((Long) theObj).longValue());
		}
		else if (theObj instanceof Integer) {
			// Boxed numbers are unboxed and sent to the matching primitive overload. Integer goes
			// to the int one, and the same holds for Short, Byte, Long, Float and Double.
			return parameter(theName, ((Integer) theObj).intValue());
		}
		else if (theObj instanceof Float) {
			return parameter(theName, ((Float) theObj).floatValue());
		}
		else if (theObj instanceof Double) {
			return parameter(theName, ((Double) theObj).doubleValue());
		}
		else if (theObj instanceof Short) {
			return parameter(theName, ((Short) theObj).shortValue());
		}
		else if (theObj instanceof Date) {
			return parameter(theName, (Date) theObj);
		}
		else if (theObj instanceof Byte) {
			return parameter(theName, ((Byte) theObj).byteValue());
		}
		else if (theObj instanceof GregorianCalendar) {
			return parameter(theName, (GregorianCalendar) theObj);
		}
		else if (theObj instanceof URI) {
			// Here URI is java.net.URI, not an RDF URI. It is bound as a literal of its string
			// form.
			return parameter(theName, (URI) theObj);
		}
		else if (theObj instanceof String) {
			return parameter(theName, (String) theObj);
		}

		// Types not listed above are rejected.
		throw new IllegalArgumentException("Unsupported parameter type: " + theObj.getClass().getName());
	}

	@Override
	public Query<T> parameter(String theName, Value theValue) {
		// put replaces any earlier value for the same name, so the last call for a name wins.
		if (null == theValue) {
			mBindings.remove(theName);
		}
		else {
			mBindings.put(theName, theValue);
		}
		return this;
	}

	@Override
	public Query<T> parameter(String theName, int theValue) {
		return parameter(theName, VF.createLiteral(theValue));
	}

	@Override
	public Query<T> parameter(String theName, long theValue) {
		return parameter(theName, VF.createLiteral(theValue));
	}

	@Override
	public Query<T> parameter(String theName, float theValue) {
		return parameter(theName, VF.createLiteral(theValue));
	}

	@Override
	public Query<T> parameter(String theName, double theValue) {
		return parameter(theName, VF.createLiteral(theValue));
	}

	@Override
	public Query<T> parameter(String theName, short theValue) {
		return parameter(theName, VF.createLiteral(theValue));
	}

	@Override
	public Query<T> parameter(String theName, boolean theValue) {
		return parameter(theName, VF.createLiteral(theValue));
	}

	@Override
	public Query<T> parameter(String theName, byte theValue) {
		return parameter(theName, VF.createLiteral(theValue));
	}

	@Override
	public Query<T> parameter(String theName, String theValue) {
		// The string becomes a literal with the explicit datatype xsd:string.
		return parameter(theName, VF.createLiteral(theValue, XMLSchema.STRING));
	}

	@Override
	public Query<T> parameter(String theName, Date theValue) {
		// The Date goes through Dates.date, and the literal is typed xsd:date.
		return parameter(theName, VF.createLiteral(Dates.date(theValue), XMLSchema.DATE));
	}

	@Override
	public Query<T> parameter(String theName, GregorianCalendar calendar) {
		return parameter(theName, VF.createLiteral(calendar));
	}

	@Override
	public Query<T> parameter(String theName, URI theURI) {
		// The URI's text is stored as a literal typed xsd:anyURI, not as a resource.
		return parameter(theName, VF.createLiteral(theURI.toString(), XMLSchema.ANYURI));
	}
}
