/*
 * Turns a kernel database connection into a versioning connection and supplies its tag, commit,
 * revert and version-history query operations. Each operation opens its own database connection
 * from the wrapped kernel connection. It then asks that connection for a
 * ConnectableVersioningConnection view and fails with DrasatorException when the view is absent.
 * History queries are built through the versioning database's query factory, using the dataset,
 * limit, offset, timeout and bindings held by AbstractReadQuery. Select and graph results keep
 * their connection open until the caller closes them, while boolean results and explain plans
 * close it before returning.
 */
package com.selrobex.drasator.versioning;

import com.selrobex.common.view.View;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionFinishGraphQueryResult;
import com.selrobex.drasator.api.ConnectionFinishTupleQueryResult;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.impl.AbstractReadQuery;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.versioning.Tags;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.api.versioning.impl.AbstractTags;
import com.selrobex.drasator.api.versioning.impl.VersionsImpl;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.IndexQuery;
import com.google.common.base.Throwables;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;


/**
 * A Guice module that contributes one ConnectionView to the shared set of views; it holds no state
 * of its own.
 */
public final class EmbeddedVersioningModule extends AbstractModule implements DrasatorModule {
    @Override
    protected void configure() {
        // newSetBinder contributes to a set that other modules can also add ConnectionView
        // bindings to, so this adds one entry rather than replacing any.
        Multibinder<ConnectionView> aViewBinder = Multibinder.newSetBinder(binder(), ConnectionView.class);
        aViewBinder.addBinding().to(EmbeddedVersioningView.class);
    }

    @Override
    public boolean isEnabled(final DrasatorConfiguration theConfiguration) {
        // Returns true for every configuration, so the view is always registered. Whether
        // versioning actually works is checked later, each time an operation runs.
        return true;
    }

    /**
     * Bound as a singleton and has no fields, so one instance serves every connection that asks
     * for this view.
     */
    @Singleton
    public static final class EmbeddedVersioningView implements ConnectionView<Connection, VersioningConnection> {

        @Override
        public VersioningConnection as(final Connection theV) throws View.ViewException {
            // Checking first means a connection that is not a KernelDatabaseConnection gets a
            // ViewException instead of a ClassCastException from the cast below.
            if (!canView(theV, VersioningConnection.class)) {
                throw new View.ViewException("Inappropriate view for connection");
            }
            // Each call builds a new wrapper, so the lazily created Versions and Tags below belong
            // to that wrapper and are not shared between calls to as().
            return new EmbeddedVersioningConnection((KernelDatabaseConnection) theV);
        }

        @Override
        public boolean canView(final Connection theConnection, final Class<VersioningConnection> theView) {
            // isAssignableFrom makes this true when the requested type is VersioningConnection
            // itself or one of its supertypes, and only when the connection is a kernel
            // connection.
            return theConnection instanceof KernelDatabaseConnection && theView.isAssignableFrom(VersioningConnection.class);
        }
    }

    /**
     * Ordinary connection calls go to the wrapped kernel connection through DelegatingConnection.
     * The versioning calls open short-lived connections of their own from it.
     */
    public static final class EmbeddedVersioningConnection extends DelegatingConnection implements VersioningConnection {

        /**
         * Built once in the constructor with a reference back to this wrapper, and handed to both
         * the Versions and Tags objects so all of them query through this connection.
         */
        private final EmbeddedVersioningMetadata mVersioningMetadata;

        /**
         * Null until versions() first runs; after that the same instance is returned.
         */
        private Versions mVersions;

        private Tags mTags;

        /**
         * Passing this to the metadata inside the constructor works only because the metadata
         * stores the reference and uses it later, at query time.
         */
        public EmbeddedVersioningConnection(final KernelDatabaseConnection theConnection) {
            super(theConnection);
            mVersioningMetadata = new EmbeddedVersioningMetadata(this);
        }

        @Override
        protected KernelDatabaseConnection getConnection() {
            // The constructor only accepts a KernelDatabaseConnection and hands it to the
            // superclass, which is the type this cast expects back.
            return (KernelDatabaseConnection) super.getConnection();
        }

        @Override
        public Versions versions() {
            // Lazy creation: the first call builds the Versions object, and later calls reuse it.
            if (mVersions == null) {
                mVersions = createVersions();
            }

            return mVersions;
        }

        @Override
        public Tags tags() {
            // Same lazy pattern as versions(). Tags are built on first use and then kept.
            if (mTags == null) {
                mTags = createTags();
            }
            return mTags;
        }

        protected Tags createTags() {
            // Only create and drop are defined here; the rest of the tag behavior comes from
            // AbstractTags, which is given the shared metadata.
            return new AbstractTags(mVersioningMetadata) {

                @Override
                public void create(final Version theVersion, final String theTag) throws DrasatorException {
                    // Each tag operation opens a separate connection and closes it when the block
                    // ends. It fails with DrasatorException when the versioning view is
                    // unavailable.
                    try (DatabaseConnection aConn = EmbeddedVersioningConnection.this.getConnection().connection(false, false)) {
                        // as() yields an Optional. orElse(null) turns a missing versioning view
                        // into the null tested just below.
                        ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                            .orElse(null);

                        if (aVersioningConn == null) {
                            throw new DrasatorException(
                                    "Cannot query version history, versioning is not enabled for this database");
                        }

                        // The version is identified by its URI and the tag name is stored as a
                        // literal value, so two different strings always give two different tags.
                        aVersioningConn.getVersioningDb().createTag(theVersion.getURI(), Values.literal(theTag));
                    }
                }

                @Override
                public void drop(final String theTag) throws DrasatorException {
                    // Same open, check and close pattern as create(), on a connection of its own.
                    try (DatabaseConnection aConn = EmbeddedVersioningConnection.this.getConnection().connection(false, false)) {
                        ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                            .orElse(null);

                        if (aVersioningConn == null) {
                            throw new DrasatorException(
                                    "Cannot query version history, versioning is not enabled for this database");
                        }

                        // Only the tag literal is passed, so the tag is removed by name without
                        // naming a version.
                        aVersioningConn.getVersioningDb().deleteTag(Values.literal(theTag));
                    }
                }
            };
        }

        protected Versions createVersions() {
            // Receives the same metadata object as the tags, so both run their history queries
            // through this connection.
            return new VersionsImpl(getVersioningMetadata());
        }

        @Override
        public UUID commit(final String theMessage) throws DrasatorException {
            // A fresh connection is opened for the commit and closed when the block ends, whether
            // the commit succeeds or throws.
            try (DatabaseConnection aConn = getConnection().connection(false, false)) {
                ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class)
                    .orElse(null);

                if (aVersioningConn == null) {
                    throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
                }

                // The transaction id of the newly opened connection is both the key for the commit
                // message and the value returned to the caller.
                UUID aTxId = aConn.getTxId();

                // The message is attached to the versioning transaction before super.commit()
                // runs, so it is in place when the transaction commits. If no transaction is
                // found, setCommitMessage throws and nothing is committed.
                aVersioningConn.getVersioningDb().setCommitMessage(aTxId, theMessage);

                // Commits through DelegatingConnection, that is, the wrapped connection's own
                // transaction rather than aConn.
                super.commit();

                // The id is returned only when the commit finished without throwing. On failure
                // the exception propagates and try-with-resources still closes aConn.
                return aTxId;
            }
        }

        @Override
        public void revert(final Version theFromVersion, final Version theToVersion, final String theMessage) throws DrasatorException {
            try (DatabaseConnection aConn = getConnection().connection(false, false)) {
                
                // Same availability check as every other operation here. A database without
                // versioning fails before any transaction is started.
                ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);
                
                if (aVersioningConn == null) {
                    throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
                }

                // The revert target is given by the two version URIs; the revert and its message
                // share one transaction, whose id is chosen here so the message can be attached.
                final UUID aTxId = UUID.randomUUID();
                // The transaction is started with the id chosen above, so the message written
                // afterwards refers to this same transaction.
                aConn.begin(aTxId);
                // aConn is passed in so the revert's writes land in the transaction just begun on
                // it.
                aVersioningConn.getVersioningDb().revert(aConn, theFromVersion.getURI(), theToVersion.getURI());
                // The message is set after the revert and before the commit. If either step
                // throws, commit is never reached.
                aVersioningConn.getVersioningDb().setCommitMessage(aTxId, theMessage);
                // Commits aConn only. Unlike commit(), this leaves the wrapped connection's own
                // transaction alone.
                aConn.commit();
            }
            
        }

        @Override
        public VersioningMetadata getVersioningMetadata() {
            return mVersioningMetadata;
        }
    }

    /**
     * Hands out the three kinds of version-history query. Each one is bound to the owning
     * versioning connection and to the same fixed base URI.
     */
    private static final class EmbeddedVersioningMetadata implements VersioningMetadata {

        /**
         * Back-reference to the owning connection; queries use it to open their own database
         * connections.
         */
        private final EmbeddedVersioningConnection mConn;

        public EmbeddedVersioningMetadata(final EmbeddedVersioningConnection theConn) {
            mConn = theConn;
        }

        @Override
        public SelectQuery select(final String theQuery) throws DrasatorException {
            // Only builds the query. No connection is opened until execute() or explain() is
            // called on it.
            return new VersioningSelectQuery(mConn, theQuery, "tag:drasator:api:");
        }

        @Override
        public GraphQuery graph(final String theQuery) throws DrasatorException {
            return new VersioningGraphQuery(mConn, theQuery, "tag:drasator:api:");
        }

        @Override
        public BooleanQuery ask(final String theQuery) throws DrasatorException {
            return new VersioningBooleanQuery(mConn, theQuery, "tag:drasator:api:");
        }

    }

    /**
     * A select over version history. Its settings are collected through AbstractReadQuery and
     * applied only when execute() or explain() runs.
     */
    private static final class VersioningSelectQuery extends AbstractReadQuery<SelectQueryResult> implements SelectQuery {

        private final EmbeddedVersioningConnection mConn;

        public VersioningSelectQuery(final EmbeddedVersioningConnection theConn, final String theQueryStr, final String theBaseURI) {
            super(theQueryStr, theBaseURI);
            mConn = theConn;
        }

        @Override
        public SelectQueryResult execute() throws DrasatorException {
            // Not in try-with-resources, because on success the connection is handed to the
            // returned result, which closes it.
            final DatabaseConnection aConn = mConn.getConnection().connection(false, false);
            ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);

            if (aVersioningConn == null) {
                // Closed by hand here, because the failure happens before the try block that would
                // otherwise close it.
                aConn.close();
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            try {
                // Dataset, limit, offset and timeout are read from the inherited fields when
                // execute() runs, so builder calls made any time before then take effect.
                final IndexQuery<SelectQueryResult> aQuery = aVersioningConn.getVersioningDb().getQueryFactory().select(queryString(), baseURI())
                        .dataset(mDataset).limit(mLimit).offset(mOffset).timeout(mTimeout);

                // Each stored binding is passed to the index query as a name and value pair.
                mBindings.forEach(aQuery::parameter);

                // the connection stays open until the result is closed
                return new ConnectionFinishTupleQueryResult(aQuery.execute(), aConn);
            }
            catch (Exception e) {
                // Any failure while building or running the query closes the connection before the
                // exception goes on. Java's precise rethrow lets the catch rethrow e as is,
                // because only DrasatorException or unchecked exceptions can reach it.
                aConn.close();
                throw e;
            }
        }

        @Override
        public String explain(final boolean theCost) throws DrasatorException {
            try {
                // Both the connection and the view are resources, so the view is closed first and
                // then the connection. A null view is skipped at close, as Java does for null
                // resources.
                try (DatabaseConnection aConn = mConn.getConnection().connection(false, false);
                     ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null)) {
                    if (aVersioningConn == null) {
                        throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
                    }

                    // Built the same way as in execute(), but the query is only explained, not
                    // run.
                    final IndexQuery<SelectQueryResult> aQuery = aVersioningConn.getVersioningDb().getQueryFactory().select(queryString(), baseURI())
                            .dataset(mDataset).limit(mLimit).offset(mOffset).timeout(mTimeout);

                    mBindings.forEach(aQuery::parameter);

                    // The plan string is returned, and both resources are closed as the block
                    // exits.
                    return aQuery.explain();
                }
            }
            catch (Exception e) {
                // A DrasatorException is rethrown as is. Any other failure, including one from
                // closing either resource, is wrapped in a new DrasatorException.
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }

        /**
         * Each builder override calls the superclass to record the setting, then returns this
         * typed as SelectQuery so chained calls keep the select type.
         */
        @Override
        public SelectQuery dataset(final Dataset theDataset) {
            super.dataset(theDataset);
            return this;
        }

        @Override
        public SelectQuery limit(final long theLimit) {
            super.limit(theLimit);
            return this;
        }

        @Override
        public SelectQuery offset(final long theOffset) {
            super.offset(theOffset);
            return this;
        }

        @Override
        public SelectQuery timeout(final long theTimeout) {
            super.timeout(theTimeout);
            return this;
        }

        /**
         * The parameter overloads all follow one pattern: hand the name and value to
         * AbstractReadQuery and return this for chaining.
         */
        @Override
        public SelectQuery parameter(final String theName, final Object theObj) {
            super.parameter(theName, theObj);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final URI theURI) {
            super.parameter(theName, theURI);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final boolean theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final byte theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final Date theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final double theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final float theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final GregorianCalendar theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final int theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final long theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final short theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final String theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public SelectQuery parameter(final String theName, final Value theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        /**
         * Recorded by the superclass like the other settings, and returned as SelectQuery.
         */
        @Override
        public SelectQuery reasoning(final boolean theReasoningFlag) {
            super.reasoning(theReasoningFlag);
            return this;
        }

        /**
         * Last builder method of the select query; like the others it only records the value.
         */
        @Override
        public SelectQuery schema(final String theSchema) {
            super.schema(theSchema);
            return this;
        }
    }

    /**
     * The graph counterpart of the select query. It follows the same connection handling, with
     * graph results in place of tuple results.
     */
    private static final class VersioningGraphQuery extends AbstractReadQuery<GraphQueryResult> implements GraphQuery {

        private final EmbeddedVersioningConnection mConn;

        public VersioningGraphQuery(final EmbeddedVersioningConnection theConn, final String theQueryStr, final String theBaseURI) {
            super(theQueryStr, theBaseURI);
            mConn = theConn;
        }

        @Override
        public GraphQueryResult execute() throws DrasatorException {
            // On success, ownership of this connection passes to the returned graph result, so it
            // is not closed here.
            final DatabaseConnection aConn = mConn.getConnection().connection(false, false);
            ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null);

            if (aVersioningConn == null) {
                // Closed here, because no try block covers this early failure.
                aConn.close();
                throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
            }

            try {
                // Uses the factory's graph method with the same dataset, limit, offset and timeout
                // that the select query applies.
                final IndexQuery<GraphQueryResult> aQuery = aVersioningConn.getVersioningDb().getQueryFactory().graph(queryString(), baseURI())
                        .dataset(mDataset).limit(mLimit).offset(mOffset).timeout(mTimeout);

                mBindings.forEach(aQuery::parameter);

                // the connection stays open until the result is closed
                return new ConnectionFinishGraphQueryResult(aQuery.execute(), aConn);
            }
            catch (Exception e) {
                // A failure before the result exists closes the connection here and rethrows
                // unchanged.
                aConn.close();
                throw e;
            }
        }

        @Override
        public String explain(final boolean theCost) throws DrasatorException {
            try {
                // Both resources close when the block exits, the view before the connection.
                try (DatabaseConnection aConn = mConn.getConnection().connection(false, false);
                     ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null)) {
                    if (aVersioningConn == null) {
                        throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
                    }

                    final IndexQuery<GraphQueryResult> aQuery = aVersioningConn.getVersioningDb().getQueryFactory().graph(queryString(), baseURI())
                            .dataset(mDataset).limit(mLimit).offset(mOffset).timeout(mTimeout);

                    mBindings.forEach(aQuery::parameter);

                    // The plan string is returned once both resources are closed.
                    return aQuery.explain();
                }
            }
            catch (Exception e) {
                // A DrasatorException passes through unchanged; anything else, including a failure
                // while closing, is wrapped.
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }

        /**
         * Builder overrides narrow the return type to GraphQuery for chaining. State is kept in
         * AbstractReadQuery.
         */
        @Override
        public GraphQuery dataset(final Dataset theDataset) {
            super.dataset(theDataset);
            return this;
        }

        @Override
        public GraphQuery limit(final long theLimit) {
            super.limit(theLimit);
            return this;
        }

        @Override
        public GraphQuery offset(final long theOffset) {
            super.offset(theOffset);
            return this;
        }

        @Override
        public GraphQuery timeout(final long theTimeout) {
            super.timeout(theTimeout);
            return this;
        }

        /**
         * Each parameter overload hands the name and value to the superclass and returns this.
         */
        @Override
        public GraphQuery parameter(final String theName, final Object theObj) {
            super.parameter(theName, theObj);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final URI theURI) {
            super.parameter(theName, theURI);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final boolean theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final byte theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final Date theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final double theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final float theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final GregorianCalendar theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final int theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final long theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final short theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final String theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public GraphQuery parameter(final String theName, final Value theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        /**
         * Recorded through the superclass and returned as GraphQuery.
         */
        @Override
        public GraphQuery reasoning(final boolean theReasoningFlag) {
            super.reasoning(theReasoningFlag);
            return this;
        }

        /**
         * Last builder method of the graph query; like the others it only records the value.
         */
        @Override
        public GraphQuery schema(final String theSchema) {
            super.schema(theSchema);
            return this;
        }
    }


    /**
     * Answers a yes/no question about version history. The connection and result are both closed
     * before the Boolean is returned, so no cleanup is left to the caller.
     */
    private static final class VersioningBooleanQuery extends AbstractReadQuery<Boolean> implements BooleanQuery {

        private final EmbeddedVersioningConnection mConn;

        public VersioningBooleanQuery(final EmbeddedVersioningConnection theConn, final String theQueryStr, final String theBaseURI) {
            super(theQueryStr, theBaseURI);
            mConn = theConn;
        }

        @Override
        public Boolean execute() throws DrasatorException {
            // Unlike select and graph, the answer is fully read inside this block, so
            // try-with-resources can close both resources right away.
            try (DatabaseConnection aConn = mConn.getConnection().connection(false, false);
                 ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null)) {

                if (aVersioningConn == null) {
                    throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
                }

                // Built through the factory's ask method, with the same dataset, limit, offset and
                // timeout that the other queries apply.
                final IndexQuery<BooleanQueryResult> aQuery =
                        aVersioningConn.getVersioningDb().getQueryFactory().ask(queryString(), baseURI())
                                       .dataset(mDataset).limit(mLimit).offset(mOffset).timeout(mTimeout);

                mBindings.forEach(aQuery::parameter);

                // The result gets its own try-with-resources and is closed before the view and the
                // connection.
                try (BooleanQueryResult aResult = aQuery.execute()) {
                    // An empty result gives false through the short-circuit; otherwise the first
                    // boolean is returned. With no rows the answer is false, and with one row
                    // holding true it is true.
                    return aResult.hasNext() && aResult.next();
                }

            }
            catch (Exception e) {
                // A DrasatorException is rethrown as is, and any other exception is wrapped, so
                // callers only ever see DrasatorException or an unchecked exception.
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }

        @Override
        public String explain(final boolean theCost) throws DrasatorException {
            try {
                // The view and the connection close as the block exits, in reverse order of
                // opening.
                try (DatabaseConnection aConn = mConn.getConnection().connection(false, false);
                     ConnectableVersioningConnection aVersioningConn = aConn.as(ConnectableVersioningConnection.class).orElse(null)) {
                    if (aVersioningConn == null) {
                        throw new DrasatorException("Cannot query version history, versioning is not enabled for this database");
                    }

                    final IndexQuery<SelectQueryResult> aQuery = aVersioningConn.getVersioningDb().getQueryFactory().select(queryString(), baseURI())
                                                                                .dataset(mDataset)
                                                                                .limit(mLimit)
                                                                                .offset(mOffset)
                                                                                .timeout(mTimeout);

                    mBindings.forEach(aQuery::parameter);

                    // The plan string comes back after the resources are released.
                    return aQuery.explain();
                }
            }
            catch (Exception e) {
                Throwables.propagateIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        }

        /**
         * Builder overrides return this typed as BooleanQuery; the values themselves live in
         * AbstractReadQuery.
         */
        @Override
        public BooleanQuery dataset(final Dataset theDataset) {
            super.dataset(theDataset);
            return this;
        }

        @Override
        public BooleanQuery limit(final long theLimit) {
            super.limit(theLimit);
            return this;
        }

        @Override
        public BooleanQuery offset(final long theOffset) {
            super.offset(theOffset);
            return this;
        }

        @Override
        public BooleanQuery timeout(final long theTimeout) {
            super.timeout(theTimeout);
            return this;
        }

        /**
         * Each parameter overload hands the binding to the superclass and returns this for
         * chaining.
         */
        @Override
        public BooleanQuery parameter(final String theName, final Object theObj) {
            super.parameter(theName, theObj);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final URI theURI) {
            super.parameter(theName, theURI);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final boolean theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final byte theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final Date theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final double theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final float theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final GregorianCalendar theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final int theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final long theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final short theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final String theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        @Override
        public BooleanQuery parameter(final String theName, final Value theValue) {
            super.parameter(theName, theValue);
            return this;
        }

        /**
         * Recorded through the superclass and returned as BooleanQuery.
         */
        @Override
        public BooleanQuery reasoning(final boolean theReasoningFlag) {
            super.reasoning(theReasoningFlag);
            return this;
        }

        /**
         * Last builder method of the boolean query; like the others it only records the value for
         * later use.
         */
        @Override
        public BooleanQuery schema(final String theSchema) {
            super.schema(theSchema);
            return this;
        }
    }
}
