/*
 * Describes one query to send to the server: the text, base URI, bindings, dataset, paging,
 * timeout, transaction, output format and flags. Requests are built with QueryRequestBuilder,
 * which starts from defaults and changes one field per chained call. build hands the builder to
 * QueryRequestImpl, which copies each field once, so later builder calls do not change a request
 * that is already built. The create shortcut gives a request with every default.
 */
package com.selrobex.drasator.protocols.http.client;

import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Value;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public interface QueryRequest {
    String query();

    String baseURI();

    Map<String, Value> bindings();

    Dataset dataset();

    long limit();

    long offset();

    Optional<UUID> tx();

    long timeout();

    String schema();

    FileFormat format();

    boolean isVerbose();

    boolean refreshGraphAliases();

    /**
     * Query hints, sent as "pragma.NAME" parameters.
     */
    Map<String, String> hints();

    /**
     * Whether an explain request asks for the profile of a run of the query.
     */
    boolean isProfile();

    /**
     * This shortcut yields an empty binding map, NO_DATASET, -1 for limit, offset and timeout, no
     * transaction, schema or format, and every flag false.
     */
    static QueryRequest create(final String theQuery, final String theBaseURI) {
        return newRequest(theQuery, theBaseURI)
                .build();
    }

    static QueryRequestBuilder newRequest(final String theQuery, final String theBaseURI) {
        return new QueryRequestBuilder(theQuery, theBaseURI);
    }

    /**
     * A builder can be reused: each build call takes a snapshot of the fields as they stand at
     * that moment.
     */
    public static final class QueryRequestBuilder {
        private final String mQuery;
        private final String mBaseURI;
        private Map<String, Value> mBindings = ImmutableMap.of();
        private Dataset mDataset = Datasets.NO_DATASET;
        /**
         * Limit, offset and timeout all start at -1 and stay there unless a setter is called.
         */
        private long mLimit = -1L;
        private long mOffset = -1L;
        private long mTimeout = -1L;
        /**
         * A null transaction here comes out of QueryRequestImpl.tx as Optional.empty.
         */
        private UUID mTx = null;
        private String mSchema = null;
        private boolean mVerbose = false;
        private FileFormat mFormat = null;
        private boolean mRefreshGA = false;
        private Map<String, String> mHints = ImmutableMap.of();
        private boolean mProfile = false;

        public QueryRequestBuilder(String theQuery, String theBaseURI) {
            mBaseURI = theBaseURI;
            mQuery = theQuery;
        }

        /**
         * The map is stored as given rather than copied, so the built request shares it with the
         * caller and sees any later edits to it.
         */
        QueryRequestBuilder parameters(Map<String, Value> theParams) {
            mBindings = theParams;
            return this;
        }

        QueryRequestBuilder tx(UUID theTx) {
            mTx = theTx;
            return this;
        }

        QueryRequestBuilder limit(long theLimit) {
            mLimit = theLimit;
            return this;
        }

        QueryRequestBuilder offset(long theOffset) {
            mOffset = theOffset;
            return this;
        }

        QueryRequestBuilder dataset(Dataset theDataset) {
            mDataset = theDataset;
            return this;
        }

        QueryRequestBuilder timeout(long theTimeout) {
            mTimeout = theTimeout;
            return this;
        }

        QueryRequestBuilder schema(String theSchema) {
            mSchema = theSchema;
            return this;
        }

        QueryRequestBuilder format(FileFormat theFormat) {
            mFormat = theFormat;
            return this;
        }

        QueryRequestBuilder verbose(boolean theVerbose) {
            mVerbose = theVerbose;
            return this;
        }

        QueryRequestBuilder refreshGraphAliases(boolean theRefreshGA) {
            mRefreshGA = theRefreshGA;
            return this;
        }

        /**
         * Unlike parameters, this takes an immutable copy; Guava's copyOf throws
         * NullPointerException on null keys or values, and later edits to the caller's map have no
         * effect.
         */
        QueryRequestBuilder hints(Map<String, String> theHints) {
            mHints = ImmutableMap.copyOf(theHints);
            return this;
        }

        QueryRequestBuilder profile(boolean theProfile) {
            mProfile = theProfile;
            return this;
        }
        /**
         * Each call creates a new instance, so two builds from the same builder give independent
         * requests.
         */
        public QueryRequest build() {
            return new QueryRequestImpl(this);
        }
    }

    /**
     * The immutable view that build produces; every accessor returns the value the builder held at
     * build time.
     */
    final class QueryRequestImpl implements QueryRequest {
        private final String mQuery;
        private final String mBaseURI;
        private final Map<String, Value> mBindings;
        private final Dataset mDataset;
        private final long mLimit;
        private final long mOffset;
        private final UUID mTx;
        private final long mTimeout;
        private final String mSchema;
        private final boolean mVerbose;
        private FileFormat mFormat;
        private final boolean mRefreshGA;
        private final Map<String, String> mHints;
        private final boolean mProfile;

        /**
         * Only references are copied, so the bindings map and the format object are shared with
         * whatever the builder held.
         */
        private QueryRequestImpl(final QueryRequestBuilder builder) {
            mQuery = builder.mQuery;
            mBaseURI = builder.mBaseURI;
            mTx = builder.mTx;
            mBindings = builder.mBindings;
            mDataset = builder.mDataset;
            mLimit = builder.mLimit;
            mOffset = builder.mOffset;
            mTimeout = builder.mTimeout;
            mSchema = builder.mSchema;
            mVerbose = builder.mVerbose;
            mFormat = builder.mFormat;
            mRefreshGA = builder.mRefreshGA;
            mHints = builder.mHints;
            mProfile = builder.mProfile;
        }

        @Override
        public Map<String, String> hints() {
            return mHints;
        }

        @Override
        public boolean isProfile() {
            return mProfile;
        }

        @Override
        public String query() {
            return mQuery;
        }

        @Override
        public String baseURI() {
            return mBaseURI;
        }

        @Override
        public Map<String, Value> bindings() {
            return mBindings;
        }

        @Override
        public Dataset dataset() {
            return mDataset;
        }

        @Override
        public long limit() {
            return mLimit;
        }

        @Override
        public long offset() {
            return mOffset;
        }

        @Override
        public String schema() {
            return mSchema;
        }

        @Override
        public boolean isVerbose() {
            return mVerbose;
        }

        @Override
        public boolean refreshGraphAliases() {
            return mRefreshGA;
        }

        @Override
        public FileFormat format() {
            return mFormat;
        }

        @Override
        public long timeout() {
            return mTimeout;
        }

        @Override
        public Optional<UUID> tx() {
            // A request built without a transaction reports Optional.empty rather than null, so
            // callers test for presence instead of checking for null.
            return Optional.ofNullable(mTx);
        }
    }
}
