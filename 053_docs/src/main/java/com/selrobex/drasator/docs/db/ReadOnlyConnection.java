/*
 * Adapts a database-level connection to the client Connection API as a read-only view. Read
 * queries are built against this object, then re-created on the wrapped connection with the same
 * limit, offset, dataset, timeout and parameters and run there. Transactions, updates, exports,
 * explain, admin access and namespace changes throw UnsupportedOperationException. Connection
 * properties read at construction decide strict parsing, reasoning and the schema, while size,
 * status, metadata options, namespaces and data model generation are handed to the wrapped
 * connection.
 */
package com.selrobex.drasator.docs.db;

import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * A read-only connection backed by a {@link DatabaseConnection}; write operations are not supported.
 */
public class ReadOnlyConnection extends AbstractConnection {
    /**
     * Every read and lookup is delegated to this connection; _close does nothing, so closing this
     * view leaves it open.
     */
    private final DatabaseConnection mConnection;
    /**
     * The wrapped connection's properties, also given to the superclass; the strict parsing,
     * reasoning and schema getters read them.
     */
    private final Options mOptions;

    public ReadOnlyConnection(DatabaseConnection theConnection) {
        // The superclass gets the connection name, an empty view, the properties, and a reusable
        // statement source for the binary RDF format whose parser settings come from the same
        // properties.
        super(theConnection.getName(),
                Views.empty(),
                theConnection.getConnectionProperties(),
                StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theConnection.getConnectionProperties())));
        mConnection = theConnection;
        mOptions = theConnection.getConnectionProperties();
    }

    public boolean isStrictParsing() {
        // True when the connection properties enable strict parsing.
        return mOptions.is(ParserConfigs.STRICT_PARSING);
    }

    @Override
    protected UUID _begin() throws DrasatorException {
        // No transactions: begin, commit and rollback all throw, so no change can reach the
        // wrapped connection through this view.
        throw new UnsupportedOperationException();
    }

    @Override
    protected CommitResult _commit() throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void _rollback() throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void _close() throws DrasatorException {
    }

    @Override
    protected CommitResult applyChanges(ChangeList<ConnectionChangeType, Object> theChanges, boolean andCommit) throws DrasatorException {
        // Change lists are refused outright, whether or not a commit is requested.
        throw new UnsupportedOperationException();
    }

    @Override
    protected SelectQueryResult _select(SelectQuery theQuery) {
        // assertOpen comes first so a closed view fails before any query is built on the wrapped
        // connection.
        assertOpen();
        // The wrapped connection is used as a QueryFactory, its select method serving as the
        // factory that toQuery fills with this query's settings.
        return toQuery(((QueryFactory) mConnection)::select, (ReadQuery<SelectQueryResult>) theQuery).execute();
    }

    @Override
    protected GraphQueryResult _graph(GraphQuery theQuery) {
        assertOpen();
        return toQuery(((QueryFactory) mConnection)::graph, (ReadQuery<GraphQueryResult>) theQuery).execute();
    }

    @Override
    protected BooleanQueryResult _ask(BooleanQuery theQuery) {
        assertOpen();
        // Does by hand what toQuery does, calling ask on the wrapped connection directly with the
        // query text and base URI, then copying limit, offset, dataset and timeout.
        IndexQuery<BooleanQueryResult> aIndexQuery = mConnection.ask(theQuery.queryString(), theQuery.baseURI())
                                                          .limit(theQuery.limit())
                                                          .offset(theQuery.offset())
                                                          .dataset(theQuery.dataset())
                                                          .timeout(theQuery.timeout());
        // Parameters are copied last; the cast to Query gives access to parameter().
        theQuery.parameters().forEach(((Query) aIndexQuery)::parameter);
        return aIndexQuery.execute();
    }

    @Override
    protected PathQueryResult _paths(PathQuery theQuery) {
        assertOpen();
        return toQuery(((QueryFactory) mConnection)::paths, (ReadQuery<PathQueryResult>) theQuery).execute();
    }

    @Override
    protected void _update(UpdateQuery theQuery) {
        // Updates are refused at execution just as update() refuses to create them.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String explain(com.selrobex.drasator.api.Query theSelectQuery) {
        // Explaining a query is not supported on this view.
        throw new UnsupportedOperationException();
    }

    @Override
    public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        // Each query object is bound to this view, so executing it comes back through _select and
        // friends; its reasoning flag starts from the connection properties.
        return new SelectQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public SelectPlanQuery selectPlan(final String theQuery) throws DrasatorException {
        // A query with no base given uses the same base as select(String).
        return selectPlan(theQuery, "tag:drasator:api:");
    }

    @Override
    public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        // Same pattern as select: bound to this view, reasoning taken from the properties.
        return new SelectPlanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        return new GraphQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
    }

    @Override
    public PathQuery paths(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        // Executes through _paths, which re-creates the query on the wrapped connection.
        return new PathQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());

    }

    @Override
    public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
        assertOpen();
        // Executes through _ask, the one read path built without toQuery.
        return new BooleanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());

    }

    @Override
    public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
        // No update query can be created through this view.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<TxInfo> transactions() throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AdminConnection admin() throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long size() throws DrasatorException {
        // Delegated without an assertOpen check, unlike the query methods.
        return mConnection.size();
    }

    @Override
    public Exporter export() throws DrasatorException {
        throw new UnsupportedOperationException();
    }

    public boolean isReasoningEnabled() throws DrasatorException {
        // Reads the reasoning flag from the connection properties; every query created here starts
        // with this setting.
        return mOptions.is(ConnectionConfiguration.REASONING_ENABLED);
    }

    /**
     * The data model generated from the wrapped connection's data in the given input format
     */
    @Override
    public DataModel generateModel(final DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
        assertOpen();
        // The input format is set on a copy of the caller's options rather than on the Options
        // object passed in.
        final Options aInputOptions = theOptions.copy().set(DataModelGeneratorOptions.INPUT_FORMAT, theInputFormat);
        // An empty result from the wrapped connection becomes an IllegalArgumentException naming
        // the format; otherwise the builder is built into the model.
        return mConnection.generateDataModel(aInputOptions)
                          .map(DataModelBuilder::build)
                          .orElseThrow(() -> new IllegalArgumentException("Cannot generate schema from " + theInputFormat + " input"));
    }

    /**
     * The reasoning schema of the wrapped connection's properties, fixed at construction
     */
    @Override
    public String getSchema() {
        return mOptions.get(ConnectionConfiguration.REASONING_SCHEMA);
    }

    @Override
    public Map<String, Object> currentStatus() throws DrasatorException {
        return mConnection.currentStatus();
    }

    /**
     * The wrapped connection's namespaces; like every write path, adding or removing one is not supported.
     */
    @Override
    public NamespacesInfo namespaces() throws DrasatorException {
        assertOpen();
        // Fetched once; the returned object answers lookups, size and iteration from this
        // Namespaces instance.
        final Namespaces aNamespaces = mConnection.getNamespaces();
        return new NamespacesInfo() {
            @Override
            public boolean add(final Namespace theNamespace) {
                // Adding and removing throw, matching every other write path of this view.
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean remove(final String thePrefix) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Optional<String> iri(final String thePrefix) {
                return aNamespaces.iri(thePrefix);
            }

            @Override
            public Optional<String> prefix(final String theIRI) {
                return aNamespaces.prefix(theIRI);
            }

            @Override
            public int size() {
                return aNamespaces.size();
            }

            @Override
            public Iterator<Namespace> iterator() {
                return aNamespaces.iterator();
            }
        };
    }

    @Override
    public <T> T getOption(MetaProperty<T> theOption) throws DrasatorException {
        // Options come from the wrapped connection's metadata, not from the properties held in
        // mOptions.
        return mConnection.getMetadata().get(theOption);
    }

    /**
     * Graph aliases are not resolved through this read-only view of a kernel connection: none are
     * set.
     */
    @Override
    public GraphAliases graphAliases() {
        return null;
    }

    private static <T extends QueryResult> IndexQuery<T> toQuery(BiFunction<String,String,IndexQuery<T>> theQueryFactory, ReadQuery<T> aQuery) {
        // The factory receives the query text and base URI; limit, offset, dataset and timeout are
        // then copied in that order, and each parameter after them.
        IndexQuery<T> aIndexQuery = theQueryFactory.apply(aQuery.queryString(), aQuery.baseURI())
                                            .limit(aQuery.limit())
                                            .offset(aQuery.offset())
                                            .dataset(aQuery.dataset())
                                            .timeout(aQuery.timeout());
        aQuery.parameters().forEach(((Query) aIndexQuery)::parameter);
        return aIndexQuery;
    }
}
