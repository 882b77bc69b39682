/*
 * Holds one query call as an immutable value: the query text, bindings, base URI, limit, offset
 * and dataset. Instances come from the nested builder, either fresh or seeded from an existing
 * request through toBuilder. A limit or offset of -1 means unset, and the NO_DATASET constant
 * means no dataset. The builder copies bindings it receives into its own MapBindingSet, so later
 * changes to a caller's binding set do not reach it.
 */
package com.selrobex.drasator.protocols;

import com.selrobex.common.openrdf.query.Datasets;
import com.google.common.base.Objects;

import java.util.Map;

import org.openrdf.model.Value;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.impl.MapBindingSet;

/**
 * <p>RPC Query request context</p>
 */
public final class QueryRequest {

    private final String mQuery;
    private final String mBaseURI;
    /**
     * -1 means no limit or offset; only that exact value is treated as unset.
     */
    private final long mLimit;
    private final long mOffset;
    private final BindingSet mBindings;
    private final Dataset mDataset;

    private QueryRequest() {
        // Yields a request with no query, bindings or base URI, an unset limit and offset, and no
        // dataset.
        this(null, null, null, -1, -1, Datasets.NO_DATASET);
    }

    private QueryRequest(final String theQuery, final BindingSet theBindings, final String theBaseURI, final long theLimit, final long theOffset, final Dataset theDataset) {
        mQuery = theQuery;
        mBindings = theBindings;
        mBaseURI = theBaseURI;
        mLimit = theLimit;
        mOffset = theOffset;
        mDataset = theDataset;
    }

    /**
     * Return the query
     */
    public String getQuery() {
        return mQuery;
    }

    /**
     * return Binding information for the query
     *
     */
    public BindingSet getBindings() {
        return mBindings;
    }

    /**
     * Return the base URI of the query
     *
     */
    public String getBaseURI() {
        return mBaseURI;
    }

    /**
     * Return true if a limit on the query is set
     *
     */
    public boolean hasLimit() {
        // A limit of 0 counts as set here; only -1 does not.
        return mLimit != -1;
    }

    /**
     * Return the limit on the query
     *
     */
    public long getLimit() {
        return mLimit;
    }

    /**
     * Return true if an offset on the query is set
     *
     */
    public boolean hasOffset() {
        return mOffset != -1;
    }

    /**
     * Return the offset on the query
     *
     */
    public long getOffset() {
        return mOffset;
    }

    /**
     * Return true if a Dataset is set
     *
     */
    public boolean hasDataset() {
        // This compares identity with the constant, so any other Dataset object, even an empty
        // one, counts as set.
        return mDataset != Datasets.NO_DATASET;
    }

    public Dataset getDataset() {
        return mDataset;
    }

    @Override
    public int hashCode() {
        // The hash covers the query, base URI, limit, offset and dataset but not the bindings, so
        // requests that differ only in bindings share a hash while equals still tells them apart.
        return Objects.hashCode(mQuery, mBaseURI, mLimit, mOffset, mBaseURI, mDataset);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof QueryRequest) {
            final QueryRequest aRequest = (QueryRequest) theObj;
            // All six fields take part, and Objects.equal treats two null values as equal.
            return mLimit == aRequest.mLimit &&
                   mOffset == aRequest.mOffset &&
                   Objects.equal(mQuery, aRequest.mQuery) &&
                   Objects.equal(mBaseURI, aRequest.mBaseURI) &&
                   Objects.equal(mBindings, aRequest.mBindings) &&
                   Objects.equal(mDataset, aRequest.mDataset);
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return com.google.common.base.MoreObjects.toStringHelper("QueryRequest")
                .add("query", mQuery)
                .add("limit", mLimit)
                .add("offset", mOffset)
                .add("bindings", mBindings)
                .add("dataset", getDataset())
                .toString();
    }

    public QueryRequestBuilder toBuilder() {
        return new QueryRequestBuilder(this);
    }

    public static QueryRequestBuilder newBuilder() {
        return new QueryRequestBuilder();
    }

    public static final class QueryRequestBuilder {
        private String mQuery;
        /**
         * Requests built without calling base() get this default base URI.
         */
        private String mBaseURI = "tag:drasator:api:";
        private long mLimit = -1;
        private long mOffset = -1;
        private MapBindingSet mBindings = new MapBindingSet();
        private Dataset mDataset = Datasets.NO_DATASET;

        public QueryRequestBuilder() {

        }

        public QueryRequestBuilder(final QueryRequest theQueryRequest) {
            mQuery = theQueryRequest.mQuery;
            mBaseURI = theQueryRequest.mBaseURI;
            mLimit = theQueryRequest.mLimit;
            mOffset = theQueryRequest.mOffset;
            // Bindings go into the builder's own set, so addBinding on this builder leaves the
            // source request's bindings alone.
            mBindings = copy(theQueryRequest.getBindings());
            mDataset = Datasets.copy(theQueryRequest.getDataset());
        }

        private MapBindingSet copy(final BindingSet theBindings) {
            final MapBindingSet aBindingSet = new MapBindingSet();
            // Each binding of the source is added in turn to a new, separate set.
            for (final Binding aBinding : theBindings) {
                aBindingSet.addBinding(aBinding);
            }
            return aBindingSet;
        }

        public QueryRequestBuilder dataset(final Dataset theDataset) {
            mDataset = theDataset;
            return this;
        }

        public QueryRequestBuilder offset(final long theOffset) {
            mOffset = theOffset;
            return this;
        }

        public QueryRequestBuilder limit(final long theLimit) {
            mLimit = theLimit;
            return this;
        }

        public QueryRequestBuilder query(final String theQuery) {
            mQuery = theQuery;
            return this;
        }

        public QueryRequestBuilder base(final String theBase) {
            mBaseURI = theBase;
            return this;
        }

        public QueryRequestBuilder bindings(final BindingSet theBindingSet) {
            // The given set is copied, so later changes to it are not seen by this builder.
            mBindings = copy(theBindingSet);
            return this;
        }

        public QueryRequestBuilder bindings(final Map<String, Value> theBindings) {
            // Any earlier bindings are dropped, and a null map leaves the builder with an empty
            // set.
            mBindings = new MapBindingSet();
            if (theBindings != null) {
                for (final Map.Entry<String, Value> aEntry : theBindings.entrySet()) {
                    mBindings.addBinding(aEntry.getKey(), aEntry.getValue());
                }
            }
            return this;
        }

        public QueryRequestBuilder addBinding(final String theVar, final Value theValue) {
            // Adds to whatever set is current, including one installed by an earlier bindings
            // call.
            mBindings.addBinding(theVar, theValue);

            return this;
        }

        public QueryRequest build() {
            // The built request holds the builder's own MapBindingSet rather than a copy, so
            // bindings added to this builder afterwards also appear in that request.
            return new QueryRequest(mQuery, mBindings, mBaseURI, mLimit, mOffset, mDataset);
        }
    }
}
