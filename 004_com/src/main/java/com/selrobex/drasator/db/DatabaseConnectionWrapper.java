/*
 * Adapts a kernel DatabaseConnection to the AbstractConnection API. The base class calls the
 * transaction hooks (_begin, _commit, _rollback) and the query hooks (_select, _graph, _ask and
 * the others), and each hook here forwards to the wrapped connection. Builders such as select()
 * create API query objects bound to this wrapper, with reasoning preset from the connection
 * options. toQuery turns read queries into kernel IndexQuery objects by copying their limit,
 * offset, dataset, timeout and parameters. Buffered changes reach the kernel through applyChanges,
 * which replays them in order and rolls back on failure, while the flag and schema getters share
 * the options captured in the constructor.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.ChangeList;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.KernelDatabaseConnection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.api.impl.BooleanQueryImpl;
import com.selrobex.drasator.api.impl.ConnectionChangeType;
import com.selrobex.drasator.api.impl.DatabaseNamespaces;
import com.selrobex.drasator.api.impl.GraphQueryImpl;
import com.selrobex.drasator.api.impl.PathQueryImpl;
import com.selrobex.drasator.api.impl.SelectPlanQueryImpl;
import com.selrobex.drasator.api.impl.SelectQueryImpl;
import com.selrobex.drasator.api.impl.UpdateQueryImpl;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * <p>Wrapper around a {@link DatabaseConnection} to make it Drasator API compatible.</p>
 */
public class DatabaseConnectionWrapper extends AbstractConnection {

	/**
	 * The kernel connection that every transaction, query and change call is forwarded to.
	 */
	private final DatabaseConnection mConnection;
	/**
	 * The wrapped connection's properties, taken at construction. Strict parsing, reasoning and
	 * schema are all read from here.
	 */
	private final Options mOptions;

	public DatabaseConnectionWrapper(final DatabaseConnection theConnection) {
		// The base class gets the connection name, an empty view, the connection properties, and a
		// reusable binary-format statement source whose parser settings come from those same
		// properties.
		super(theConnection.getName(),
		      Views.empty(),
		      theConnection.getConnectionProperties(),
		      StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theConnection.getConnectionProperties())));
		mConnection = theConnection;
		mOptions = theConnection.getConnectionProperties();
	}

	@Override
	public boolean isStrictParsing() {
		return mOptions.is(ParserConfigs.STRICT_PARSING);
	}

	@Override
	protected UUID _begin() throws DrasatorException {
		// begin must run first so that getTxId returns the identifier of the transaction just
		// opened.
		mConnection.begin();
		return mConnection.getTxId();
	}

	@Override
	protected CommitResult _commit() throws DrasatorException {
		return mConnection.commit();
	}

	@Override
	protected void _rollback() throws DrasatorException {
		mConnection.rollback();
	}

	@Override
	protected void _close() throws DrasatorException {
		//Kernel connection does not need to be closed
	}

	/**
	 * Applies the changes in list order to the kernel connection. If any change fails, the
	 * transaction is rolled back and the original exception is rethrown. The connection stays open
	 * for the commit and later calls. The result is null unless andCommit is set.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected CommitResult applyChanges(final ChangeList<ConnectionChangeType, Object> theChanges,
	                                  final boolean andCommit) throws DrasatorException {
		DatabaseConnection aConn = mConnection;
		try {
			// The cast gives the lambda typed Change entries. A change type not listed in the
			// switch is skipped without effect.
			theChanges.forEach((Consumer<Change<ConnectionChangeType, Object>>) theChange -> {
				switch (theChange.getChangeType()) {
					case Add:
						aConn.add((StatementSource) theChange.getChange());
						break;
					case Remove:
						aConn.remove((StatementSource) theChange.getChange());
						break;
					case RemoveAll:
						aConn.clearAll();
						break;
					case RemoveContext:
						aConn.clearContext((Resource) theChange.getChange());
						break;
					case RemoveWithPattern:
						// A pattern removal has no direct kernel call, so it runs as a SPARQL
						// update built from the statement pattern, with "tag:drasator:api:" as the
						// base.
						aConn.update(SPARQLUtil.buildRemoveQuery((Statement) theChange.getChange()), "tag:drasator:api:")
						     .execute();
						break;
				}
			});
		}
		catch (Exception e) {
			try {
				// An UnknownTransactionException here means there is no transaction to undo, so it
				// is ignored. Any other rollback failure is only logged, so the exception that
				// stopped the changes is still the one rethrown.
				aConn.rollback();
			}
			catch (UnknownTransactionException e1) {
				//noop
			}
			catch (Exception e2) {
				LOGGER.error("There was an unexpected error while rolling back the connection", e2);
			}

			throw e;
		}

		// The commit goes through _commit, so its result is whatever the kernel connection's
		// commit returns.
		return andCommit ? _commit() : null;
	}

	@Override
	protected SelectQueryResult _select(final SelectQuery theQuery) {
		assertOpen();
		// The select is built by toQuery with the query's limits, dataset, timeout and bound
		// parameters, then run at once.
		return toQuery(mConnection::select, theQuery).execute();
	}

	@Override
	protected SelectQueryResult _selectPlan(final SelectPlanQuery theQuery) {
		assertOpen();
		// the connection's query engine reads the plan text and runs it unoptimized
		return toQuery(mConnection::select, theQuery).execute();
	}

	@Override
	protected GraphQueryResult _graph(final GraphQuery theQuery) {
		assertOpen();
		return toQuery(mConnection::graph, theQuery).execute();
	}

	@Override
	protected BooleanQueryResult _ask(final BooleanQuery theQuery) {
		assertOpen();
		// Copies the same settings as toQuery by hand: limit, offset, dataset and timeout, then
		// each parameter by name.
		IndexQuery<BooleanQueryResult> aIndexQuery = mConnection.ask(theQuery.queryString(), theQuery.baseURI())
		                        .limit(theQuery.limit())
		                        .offset(theQuery.offset())
		                        .dataset(theQuery.dataset())
		                        .timeout(theQuery.timeout());
		theQuery.parameters().forEach(aIndexQuery::parameter);
		return aIndexQuery.execute();
	}

	@Override
	protected PathQueryResult _paths(final PathQuery theQuery) {
		assertOpen();
		return toQuery(mConnection::paths, theQuery).execute();
	}

	@Override
	protected void _update(final UpdateQuery theQuery) {
		assertOpen();
		// Converted through KernelDatabaseConnection.toUpdateQuery and run at once; nothing is
		// returned to the caller.
		KernelDatabaseConnection.toUpdateQuery(mConnection, theQuery).execute();
	}

	@Override
	protected String explain(final Query theSelectQuery) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
		// Each builder first checks that the connection is open, then returns a query object bound
		// to this wrapper with reasoning on or off according to the connection options.
		return new SelectQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
	}

	@Override
	public SelectPlanQuery selectPlan(final String theQuery) throws DrasatorException {
		// Without a base, the same "tag:drasator:api:" base used for pattern removals is applied.
		return selectPlan(theQuery, "tag:drasator:api:");
	}

	@Override
	public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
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
		return new PathQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
	}

	@Override
	public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
		return new BooleanQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
		return new UpdateQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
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
		// size, currentStatus and getOption forward without the assertOpen check that the query
		// methods make.
		return mConnection.size();
	}

	@Override
	public Exporter export() throws DrasatorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReasoningEnabled() throws DrasatorException {
		return mOptions.is(ConnectionConfiguration.REASONING_ENABLED);
	}

	/**
	 * The schema given in the connection's options; with none, "default" when reasoning is enabled, else null.
	 */
	@Override
	public String getSchema() {
		final String aSchema = mOptions.get(ConnectionConfiguration.REASONING_SCHEMA);
		// An explicit REASONING_SCHEMA takes precedence even when reasoning is disabled; "default"
		// is only the fallback for an unset schema.
		return aSchema != null ? aSchema : mOptions.is(ConnectionConfiguration.REASONING_ENABLED) ? "default" : null;
	}

	@Override
	public Map<String, Object> currentStatus() throws DrasatorException {
		return mConnection.currentStatus();
	}

	@Override
	public NamespacesInfo namespaces() throws DrasatorException {
		assertOpen();
		return new DatabaseNamespaces(admin(), mConnection.getName());
	}

	@Override
	public <T> T getOption(final MetaProperty<T> theOption) throws DrasatorException {
		// Options come from the connection's metadata, not from the connection properties held in
		// mOptions.
		return mConnection.getMetadata().get(theOption);
	}

	private static <T extends QueryResult> IndexQuery<T> toQuery(BiFunction<String, String, IndexQuery<T>> theQueryFactory, ReadQuery<T> aQuery) {
		// The factory receives the query text and base URI. Each setting of the API query is then
		// copied onto the kernel query, and each parameter entry is bound through parameter.
		IndexQuery<T> aIndexQuery = theQueryFactory.apply(aQuery.queryString(), aQuery.baseURI())
		                        .limit(aQuery.limit())
		                        .offset(aQuery.offset())
		                        .dataset(aQuery.dataset())
		                        .timeout(aQuery.timeout());
		aQuery.parameters().forEach(aIndexQuery::parameter);
		return aIndexQuery;
	}

    /**
     * The databases of this kernel keep no graph aliases: the aliases of a connection are the disabled (empty) ones.
     */
    @Override
    public com.selrobex.drasator.query.GraphAliases graphAliases() {
        return CopyableGraphAliases.noop();
    }

    /**
     * Generates a data model of the wrapped connection's data, read as the given input format.
     */
    @Override
    public com.drasator.model.DataModel generateModel(final com.drasator.model.DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
        // INPUT_FORMAT is set on a copy of the given options. An empty result from the connection
        // becomes a DrasatorException naming the format; a present one is built into a DataModel.
        final Options aInputOptions = theOptions.copy().set(com.drasator.model.DataModelGeneratorOptions.INPUT_FORMAT, theInputFormat);
        return mConnection.generateDataModel(aInputOptions)
                          .map(com.drasator.model.DataModelBuilder::build)
                          .orElseThrow(() -> new DrasatorException("Cannot generate schema from " + theInputFormat + " input"));
    }
}
