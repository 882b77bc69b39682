package com.selrobex.drasator.plan.eval;

import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.query.BooleanQueryResult;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.IterationAsBooleanQueryResult;
import com.selrobex.common.rdf.query.IterationAsGraphQueryResult;
import com.selrobex.common.rdf.query.IterationAsTupleQueryResult;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DelegatingConnectableConnection;
import com.selrobex.drasator.db.DelegatingTransactionalConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.impl.DelegatingIndexConnection;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.impl.DelegatingIndexWriter;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedBindingSetIteration;
import com.selrobex.drasator.plan.eval.operator.util.OpBasedStatementIteration;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Namespace;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * Evaluate queries using the logical plan generation, optimization, and execution chain.
 *
 */
public final class QueryEngine {
	/**
	 * The connection which to query against
	 */
	private final ConnectableConnection mConnection;

	/**
	 * Create a new evaluator for the {@link Query} instances which will delegate the queries to the provided connection
	 *
	 * @param theConn the connection to which to handle the query execution
	 */
	public QueryEngine(final ConnectableConnection theConn) {
		mConnection = theConn;
	}

	/**
	 * Evaluate the query, generating an executable plan and returning the results indented for human consumption.
	 *
	 * @param theQuery the query to evaluate
	 * @return the human readable string for the query plan
	 * @throws ExecutionException if there is a problem generating the {@link com.selrobex.drasator.plan.Plan}
	 */
	public String explain(Query theQuery) throws ExecutionException {
		// Checked before planning so a closed connection fails with IllegalStateException rather
		// than inside plan generation.
		assertOpen();

		// Prefixes declared in the query string are used to shorten IRIs in the explanation.
		return getExecutablePlan(theQuery).explain(getNamespaces(theQuery));
	}

	/**
	 * Evaluate an ASK query and return the result.
	 *
	 * @param theQuery the query to evaluate
	 * @return true if results are matched, false otherwise
	 * @throws ExecutionException if there is a problem generating or executing the {@link com.selrobex.drasator.plan.Plan}
	 */
	public BooleanQueryResult executeAsk(final IndexQuery<BooleanQueryResult> theQuery) throws ExecutionException {
		assertOpen();

		// Each solution becomes true when its multiplicity is positive, so a solution with
		// multiplicity 0 reads as false.
		return new IterationAsBooleanQueryResult(Iterations.transform(getExecutablePlan(theQuery).execute(),
		                                                              new Function<Solution, Boolean>() {
			                                                              @Override
			                                                              public Boolean apply(final Solution theSolution) {
				                                                              return theSolution.getMultiplicity() > 0;
			                                                              }
		                                                              }));
	}

	/**
	 * Evaluate a graph results query and return the result.
	 *
	 * @param theQuery the query to evaluate
	 * @return the iteration of statements which match the query
	 * @throws ExecutionException if there is a problem generating or executing the {@link com.selrobex.drasator.plan.Plan}
	 */
	public GraphQueryResult executeGraph(final IndexQuery<GraphQueryResult> theQuery) throws ExecutionException {
		assertOpen();

		// The plan carries its own connection, which reports the per-query dictionary built in
		// getExecutablePlan.
		final ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery);

		// Mappings come from the plan's connection, not mConnection, so values resolved while
		// planning can be turned back into terms here.
		final OpBasedStatementIteration aIter = new OpBasedStatementIteration(aExecutablePlan.execute(), getMappings(aExecutablePlan.getConnection()), aExecutablePlan.getPlan().getVarInfo());

		return new IterationAsGraphQueryResult(aIter, getNamespaces(theQuery));
	}

	/**
	 * Evaluate a SELECT query and return the result.
	 *
	 * @param theQuery the query to evaluate
	 * @return an iteration of solutions.
	 * @throws ExecutionException if there is a problem generating or executing the {@link com.selrobex.drasator.plan.Plan}
	 */
	public TupleQueryResult executeSelect(final IndexQuery<TupleQueryResult> theQuery) throws ExecutionException {
		assertOpen();

		final ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery);

		// Computed once so the binding iteration and the result report the same variable list.
		final ImmutableList<String> aProjectionVariables = getProjectionVariables(theQuery);

		return new IterationAsTupleQueryResult(new OpBasedBindingSetIteration(aExecutablePlan.execute(), aProjectionVariables, getMappings(aExecutablePlan.getConnection()), aExecutablePlan.getPlan().getVarInfo()), aProjectionVariables);
	}

	/**
	 * Opens a reader only to reach its dictionary and closes it before returning. The returned
	 * dictionary is still used after that close. Fails with ExecutionException when the connection
	 * cannot be viewed as an IndexConnection.
	 */
	private MappingDictionary getMappings(final ConnectableConnection theConn) throws ExecutionException {
		Optional<IndexConnection> aOpt = theConn.as(IndexConnection.class);
		if (aOpt.isPresent()) {
			IndexReader aReader = aOpt.get().getReader();
			try {
				return aReader.getMappings();
			} finally {
				IndexUtils.closeQuietly(aReader);
			}
		} else {
			throw new ExecutionException("Could not access the connection");
		}
	}

	/**
	 * Execute an update query
	 *
	 * @param theQuery the update query to execute
	 * @return always true
	 * @throws ExecutionException if there is a problem executing the {@link com.selrobex.drasator.plan.Plan}
	 */
	public boolean executeUpdate(final UpdateQuery theQuery) throws ExecutionException {
		assertOpen();

		// The update runs by draining the plan's iteration; the values it yields are discarded and
		// the method always returns true.
		final ExecutablePlan aExecutablePlan = getExecutablePlan(theQuery);

		Iterations.consume(aExecutablePlan.execute());

		return true;
	}

	/**
	 * Get the executable plan for the specified query
	 *
	 * @param theQuery the query for which to get the plan
	 * @return the executable form of the query's plan
	 * @throws ExecutionException if there is a problem generating the {@code Plan}
	 */
	protected ExecutablePlan getExecutablePlan(final Query theQuery) throws ExecutionException {
		// A connection that cannot be viewed as an IndexConnection is rejected before any reader
		// is opened.
		final IndexConnection aIdxConn = mConnection.as(IndexConnection.class).orNull();

		if (aIdxConn == null) {
			throw new ExecutionException("Must provide a connection to the database in order to execute a query.");
		}

		IndexReader aReader = aIdxConn.getReader();
		try {
			// A single per-query dictionary over the reader's mappings is shared by the planning
			// reader and the execution connection, so plan and results see the same mappings.
			QueryMappingDictionary aNewDict = QueryMappingDictionary.create(aReader.getMappings());
			IndexReader aNewReader = new OverrideMappingDictionaryIndexReader(aReader, aNewDict);
			Plan aOrigPlan = PlanGenerator.Instance.createPlan(aNewReader, theQuery);
			IndexConnection aOverrideConnection = new OverrideMappingDictionaryIndexConnection(aIdxConn, aNewDict);

			ConnectableConnection aConnection;
			// The transactional wrapper is kept when available so operators can still reach the
			// transactional view through the plan's connection.
			if (mConnection instanceof TransactionalConnectableConnection) {
				aConnection = new QueryTransactionalConnectableConnection((TransactionalConnectableConnection) mConnection, aOverrideConnection);
			} else {
				aConnection = new QueryConnectableConnection(mConnection, aOverrideConnection);
			}

			return ExecutablePlanFactory.Instance.createOptimized(aConnection, aOrigPlan, theQuery.getMonitor());
		} catch (PlanException e) {
			throw new ExecutionException(e);
		} finally {
			// This reader is only for planning; execution gets its own readers through the
			// override connection.
			IndexUtils.closeQuietly(aReader);
		}
	}
	
	/**
	 * Built lazily: each iterator() call reparses the query string. Any failure, including a parse
	 * error or an update whose containers all return a null prefix list, falls back to
	 * Namespaces.DEFAULT.
	 */
	private static Iterable<Namespace> getNamespaces(final Query theQuery) {
		return new Iterable<Namespace>() {
			@Override
			public Iterator<Namespace> iterator() {
				try {
					List<ASTPrefixDecl> aNamespaces = null;
					if (theQuery instanceof UpdateQuery) {
						ASTUpdateSequence updateSequence = SyntaxTreeBuilder.parseUpdateSequence(theQuery.getQueryString());
						List<ASTUpdateContainer> updateOperations = updateSequence.getUpdateContainers();
						int i=0;
						// For update sequences, the first container whose prefix list is non-null
						// supplies the prefixes; later ones are ignored.
						while (aNamespaces==null && i<updateOperations.size()) {
							ASTUpdateContainer uc = updateOperations.get(i);
							aNamespaces = uc.getPrefixDeclList();
							i++;
						}
					} else {
						aNamespaces = SyntaxTreeBuilder.parseQuery(theQuery.getQueryString()).getPrefixDeclList();
					}
					return Iterators.transform(aNamespaces.iterator(), new Function<ASTPrefixDecl, Namespace>() {
						@Override
						public Namespace apply(ASTPrefixDecl thePrefixDecl) {
							return Values.namespace(thePrefixDecl.getPrefix(), thePrefixDecl.getIRI().getValue());
						}
					});
				} catch (Throwable t) {
					return Namespaces.DEFAULT.iterator();
				}
			}
		};
	}

	/**
	 * Updates have no projection, so an empty list is returned. Any other query must be an
	 * IndexQuery, or the cast throws.
	 */
	private static ImmutableList<String> getProjectionVariables(final Query theQuery) {
		final ImmutableList<String> aResult;
		if (theQuery instanceof UpdateQuery) {
			aResult = ImmutableList.of();
		} else {
			aResult = ((IndexQuery) theQuery).getProjection();
		}

		return aResult;
	}

	/**
	 * Throw an IllegalStateException if this connection is no longer open.
	 */
	protected void assertOpen() {
		if (!mConnection.isOpen()) {
			throw new IllegalStateException("Cannot query against a closed connection");
		}
	}

	/**
	 * Delegates everything except IndexConnection lookups, which return the override connection so
	 * operators use the per-query dictionary.
	 */
	private static final class QueryConnectableConnection extends DelegatingConnectableConnection {
		private final IndexConnection mIdxConn;

		public QueryConnectableConnection(final ConnectableConnection theConn, final IndexConnection theIdxConn) {
			super(theConn);
			mIdxConn = theIdxConn;
		}

		@Override
		public <T> Optional<T> as(final Class<T> theType) {
			// Matches IndexConnection or any subtype of it.
			if (IndexConnection.class.isAssignableFrom(theType)) {
				return Optional.of((T) mIdxConn);
			}

			return super.as(theType);
		}
	}

	/**
	 * Same override as QueryConnectableConnection, but keeps the transactional interface of the
	 * wrapped connection.
	 */
	private static final class QueryTransactionalConnectableConnection extends DelegatingTransactionalConnectableConnection {
		private final IndexConnection mIdxConn;

		public QueryTransactionalConnectableConnection(final TransactionalConnectableConnection theConn, final IndexConnection theIdxConn) {
			super(theConn);
			mIdxConn = theIdxConn;
		}

		@Override
		public <T> Optional<T> as(final Class<T> theType) {
			if (IndexConnection.class.isAssignableFrom(theType)) {
				return Optional.of((T) mIdxConn);
			}

			return super.as(theType);
		}
	}

	/**
	 * Every reader and writer handed out is wrapped so that getMappings returns the shared
	 * per-query dictionary.
	 */
	private static class OverrideMappingDictionaryIndexConnection extends DelegatingIndexConnection {
		private final QueryMappingDictionary mDict;

		private OverrideMappingDictionaryIndexConnection(final IndexConnection theIndexConnection, final QueryMappingDictionary theDict) {
			super(theIndexConnection);
			mDict = theDict;
		}

		@Override
		public IndexReader getReader() {
			return new OverrideMappingDictionaryIndexReader(super.getReader(), mDict);
		}

		@Override
		public IndexWriter getWriter() {
			return new OverrideMappingDictionaryIndexWriter(super.getWriter(), mDict);
		}
	}

	/**
	 * Replaces only getMappings; all index reads go to the wrapped reader.
	 */
	private static class OverrideMappingDictionaryIndexReader extends DelegatingIndexReader {
		private final MappingDictionary mMappingDictionary;
		public OverrideMappingDictionaryIndexReader(final IndexReader theReader, final MappingDictionary theMappingDictionary) {
			super(theReader);
			mMappingDictionary = theMappingDictionary;
		}

		@Override
		public MappingDictionary getMappings() {
			return mMappingDictionary;
		}
	}
	
	/**
	 * Replaces only getMappings; all writes go to the wrapped writer.
	 */
	private static class OverrideMappingDictionaryIndexWriter extends DelegatingIndexWriter {
		private final MappingDictionary mMappingDictionary;
	
		public OverrideMappingDictionaryIndexWriter(final IndexWriter theReader, final MappingDictionary theMappingDictionary) {
			super(theReader);
			mMappingDictionary = theMappingDictionary;
		}
	
		@Override
		public MappingDictionary getMappings() {
			return mMappingDictionary;
		}
	}	
}
