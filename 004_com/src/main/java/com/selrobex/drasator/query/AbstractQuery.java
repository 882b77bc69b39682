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
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>A common base class for {@link Query} objects which takes care of storing the query string, bindings, {@link Dataset dataset}, as
 * well as default values</p>
 *
 */
public abstract class AbstractQuery<T> implements Query<T> {

    /**
     * Query hints by name, in the order they were set.
     */
    private final Map<String, String> mHints = new LinkedHashMap<>();

    /**
     * The query bindings which have been set
     */
    private final Map<String, Value> mBindings = Maps.newHashMap();

    /**
     * The monitor that can be used to monitor execution of the query.
     */
    private ExecutionMonitor mExecutionMonitor;

    /**
     * The query string for the query.
     */
    private final String mQuery;

    /**
     * The base URI for any unquoted URIs in the query strings.
     */
    private final String mBaseURI;

    /**
     * The dataset defined as part of the query (if there is one)
     */
    private Dataset mDataset = Datasets.NO_DATASET;

    /**
     * The timeout for executing the query.
     */
    private long mTimeout = -1;

    /**
     * Create a query for the provided query content
     *
     * @param theQueryStr  the query content
     *
     * @throws NullPointerException if the {@code theQueryStr} argument is null
     */
    protected AbstractQuery(final String theQueryStr, final String theBaseURI) {
        // Only the query string is required; the base URI is kept even when null.
        mQuery = Preconditions.checkNotNull(theQueryStr, "Query string cannot be null");
        mBaseURI = theBaseURI;
    }

    @Override
    public Dataset getDataset() {
        return mDataset;
    }

    @Override
    public Query<T> dataset(final Dataset theDataset) {
        // Null resets to NO_DATASET, so getDataset never returns null.
        mDataset = MoreObjects.firstNonNull(theDataset, Datasets.NO_DATASET);

        return this;
    }

    @Override
    public String toString() {
        // Passes -1 for both offset and limit because this class holds neither; AbstractIndexQuery
        // overrides this method to pass its own values.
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

    /**
     * Get the timeout of the query.
     *
     * @return the timeout for executing the query.
     */
    @Override
    public long getTimeout() {
        return mTimeout;
    }

    @Override
    public Query<T> timeout(final long theTimeout) {
        // Stored unchecked; the default of -1 remains until a value is set.
        mTimeout = theTimeout;

        return this;
    }

    @Override
    public Query<T> parameter(final String theName, final Object theObj) {
        // A null object removes the binding for the name, the same as passing a null Value.
        if (theObj == null) {
            mBindings.remove(theName);

            return this;
        }
        else if (theObj instanceof Value) {
            // Value is tested first and bound as is. Each boxed type is unboxed so it reaches its
            // typed overload.
            return parameter(theName, (Value) theObj);
        }
        else if (theObj instanceof Boolean) {
            return parameter(theName, ((Boolean) theObj).booleanValue());
        }
        else if (theObj instanceof Long) {
            return parameter(theName, ((Long) theObj).longValue());
        }
        else if (theObj instanceof Integer) {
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
            return parameter(theName, (URI) theObj);
        }
        else if (theObj instanceof String) {
            return parameter(theName, (String) theObj);
        }

        throw new IllegalArgumentException("Unsupported parameter type: " + theObj.getClass().getName());
    }

    @Override
    public Query<T> parameter(final String theName, final Value theValue) {
        if (theValue == null) {
            mBindings.remove(theName);
        }
        else {
            // Binding a name a second time keeps only the last value.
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
        // Strings become xsd:string typed literals, not plain or language-tagged ones.
        return parameter(theName, Values.literal(theValue, XSD.STRING));
    }

    @Override
    public Query<T> parameter(final String theName, final Date theValue) {
        // Dates are converted with Dates.date and typed xsd:date.
        return parameter(theName, Values.literal(Dates.date(theValue), XSD.DATE));
    }

    @Override
    public Query<T> parameter(final String theName, final GregorianCalendar theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    public Query<T> parameter(final String theName, final URI theURI) {
        // A URI is bound as an xsd:anyURI literal, not as an IRI resource. A null URI throws
        // NullPointerException from toString.
        return parameter(theName, Values.literal(theURI.toString(), XSD.ANYURI));
    }

    @Override
    public Query<T> hint(final String theName, final String theValue) {
        mHints.put(Preconditions.checkNotNull(theName), Preconditions.checkNotNull(theValue));
        return this;
    }

    @Override
    public Map<String, String> getHints() {
        return Collections.unmodifiableMap(mHints);
    }

    /**
     * Retrieve the parameters which have been bound for this query
     *
     * @return the parameters binding for the query
     */
    @Override
    public Map<String, Value> getParameters() {
        // Returns the live map, so changes made to it change the query's bindings.
        return mBindings;
    }
}
