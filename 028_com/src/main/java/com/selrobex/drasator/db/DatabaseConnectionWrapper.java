/*
 * Adapts a DatabaseConnection to the AbstractConnection API. The public factories (select, graph,
 * ask, paths, update) build api query objects bound to this wrapper. The protected _select,
 * _graph, _ask, _paths and _update hooks take such objects and turn each into the kernel's query
 * by copying its string, base URI, limit, offset, dataset, timeout and parameters. Transaction
 * hooks pass straight to the wrapped connection, and applyChanges replays buffered changes in
 * order, rolling the transaction back if any change fails. Export, admin, transaction listing, raw
 * reads, explain and model generation throw UnsupportedOperationException.
 */
package com.selrobex.drasator.db;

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
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * A {@link com.selrobex.drasator.api.Connection} which wraps {@link DatabaseConnection}.
 */
public class DatabaseConnectionWrapper extends AbstractConnection {

	/**
	 * Wrapped connection: data, transaction and query calls are delegated to it, and _close leaves
	 * it open, so whoever created it must close it.
	 */
	private final DatabaseConnection mConnection;
	/**
	 * Properties of the wrapped connection, captured at construction and consulted on each call to
	 * isReasoningEnabled and isStrictParsing.
	 */
	private final Options mOptions;

	public DatabaseConnectionWrapper(final DatabaseConnection theConnection) {
		// The superclass gets the connection's name and properties, an empty view set, and a
		// reusable statement source in the binary RDF format whose parser settings come from those
		// same properties.
		super(theConnection.getName(), Views.empty(), theConnection.getConnectionProperties(), StreamStatementSources.reusable(RDFFormats.BINARY, ParserConfigs.create(theConnection.getConnectionProperties())));
		mConnection = theConnection;
		mOptions = theConnection.getConnectionProperties();
	}

	@Override
	public GraphAliases graphAliases() {
		return mConnection.graphAliases();
	}

	@Override
	public boolean isStrictParsing() {
		return mOptions.is(ParserConfigs.STRICT_PARSING);
	}

	@Override
	protected UUID _begin() throws DrasatorException {
		// begin must run before getTxId, so that the id returned belongs to the transaction just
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
	  // nothing to do, the wrapped DatabaseConnection is not closed by this wrapper
	}

	/**
	 * Replays the buffered changes onto the wrapped connection in list order. Order matters
	 * because clears and pattern removals act on whatever earlier changes have already written.
	 * With theCommit false it returns null and leaves the transaction open.
	 */
	@Override
	protected CommitResult applyChanges(final ChangeList<ConnectionChangeType, Object> theChanges, final boolean theCommit) throws DrasatorException {
		final DatabaseConnection aConn = mConnection;

		try {
			theChanges.forEach(theChange -> {
				// A change type outside these five cases matches no branch and is skipped without
				// error.
				switch (theChange.getChangeType()) {
					case Add:
						// Each payload is cast to the type its change type implies; a mismatched
						// payload raises ClassCastException, which the catch below treats like any
						// other failure.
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
						// A pattern removal becomes a SPARQL update built from the statement, with
						// the fixed base "tag:drasator:api:".
						aConn.update(SPARQLUtil.buildRemoveQuery((Statement) theChange.getChange()), "tag:drasator:api:").execute();
						break;
				}
			});
		}
		catch (Exception e)  {
			// A failure rolls back the whole transaction, not just the failing change. An
			// UnknownTransactionException means there was nothing to roll back and is ignored, and
			// other rollback errors are only logged, so the original exception is the one that
			// propagates.
			try {
				aConn.rollback();
			}
			catch (UnknownTransactionException e2) {
				// ok
			}
			catch (Exception e2) {
				LOGGER.error("There was an unexpected error while rolling back the connection", e2);
			}

			throw e;
		}

		// The commit is reached only after every change has been applied without an exception.
		return (theCommit) ? _commit() : null;
	}

	@Override
	protected SelectQueryResult _select(SelectQuery theQuery) {
		// Each read hook checks that the wrapper is open, then passes the kernel factory matching
		// its result type to toQuery and executes the result.
		assertOpen();
		return toQuery(mConnection::select, theQuery).execute();
	}

	@Override
	protected SelectQueryResult _selectPlan(SelectPlanQuery theQuery) {
		assertOpen();
		return toQuery(mConnection::plan, theQuery).execute();
	}

	@Override
	protected GraphQueryResult _graph(GraphQuery theQuery) {
		assertOpen();
		return toQuery(mConnection::graph, theQuery).execute();
	}

	@Override
	protected BooleanQueryResult _ask(BooleanQuery theQuery) {
		assertOpen();
		// Builds the kernel ask query inline, copying the same fields toQuery copies: query
		// string, base URI, limit, offset, dataset and timeout.
		final com.selrobex.drasator.query.ReadQuery<BooleanQueryResult> aIndexQuery = mConnection.ask(theQuery.queryString(), theQuery.baseURI()).limit(theQuery.limit())
		                                                             .offset(theQuery.offset())
		                                                             .dataset(theQuery.dataset())
		                                                             .timeout(theQuery.timeout());

		// Every bound parameter is copied by name and value onto the kernel query before it runs.
		theQuery.parameters().forEach(aIndexQuery::parameter);

		return aIndexQuery.execute();
	}

	@Override
	protected PathQueryResult _paths(PathQuery theQuery) {
		assertOpen();
		return toQuery(mConnection::paths, theQuery).execute();
	}

	@Override
	protected InputStream _read(ReadQuery<?> theQuery, FileFormat theFormat) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void _update(UpdateQuery theQuery) {
		assertOpen();

		// Turning the api update query into the kernel form is left to
		// KernelDatabaseConnection.toUpdateQuery; it is executed at once.
		KernelDatabaseConnection.toUpdateQuery(mConnection, theQuery).execute();
	}

	@Override
	protected String explain(Query<?> theQuery, Options theOptions) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
		assertOpen();
		// The query is bound to this wrapper and starts with reasoning set from the connection
		// properties rather than from any per-query setting.
		return new SelectQueryImpl(this, theQuery, theBase).reasoning(isReasoningEnabled());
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
		return mConnection.size();
	}

	@Override
	public Exporter export() throws DrasatorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataModel generateModel(final DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isReasoningEnabled() throws DrasatorException {
		return mOptions.is(ConnectionConfiguration.REASONING_ENABLED);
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
	public <T> T getOption(MetaProperty<T> theOption) throws DrasatorException {
		// Options are looked up in the wrapped connection's metadata, not in mOptions.
		return mConnection.getMetadata().get(theOption);
	}

	/**
	 * Makes a kernel query through theQueryFactory from the api query's string and base URI, then
	 * copies its limit, offset, dataset, timeout and every parameter. It returns the query
	 * unexecuted, so each caller runs execute itself; for example, _select passes
	 * mConnection::select and gets a select query back.
	 */
	private static <T extends QueryResult<?>> com.selrobex.drasator.query.ReadQuery<T> toQuery(BiFunction<String, String, com.selrobex.drasator.query.ReadQuery<T>> theQueryFactory, ReadQuery theQuery) {
		final com.selrobex.drasator.query.ReadQuery<T> aIndexQuery = theQueryFactory.apply(theQuery.queryString(), theQuery.baseURI())
				.limit(theQuery.limit())
				.offset(theQuery.offset())
				.dataset(theQuery.dataset())
				.timeout(theQuery.timeout());
		theQuery.parameters().forEach(aIndexQuery::parameter);

		return aIndexQuery;
	}
}
