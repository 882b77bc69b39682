package com.selrobex.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.CardinalityEstimations;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.HasContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanParser;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.DelegatingExecutionMonitor;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.BatchingJoinArgServiceQuery;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.SelectResultsToSolutionIterator;
import com.selrobex.drasator.plan.eval.service.SingleQueryService;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Set;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the <code>db://</code> SPARQL 1.1 Federation compatible SERVICE,
 * which allows users to federate one or more Drasator databases in the same server.
 */
public final class KernelDatabaseService extends SingleQueryService<BatchingJoinArgServiceQuery> {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelDatabaseService.class);

	public static final String SCHEME = "db://";

	private final Provider<Kernel> mKernel;
	private final CancellationManager mCancellationManager;
	private final Index mSystemIndex;

	@Inject
	public KernelDatabaseService(@Named("system.index") Provider<Index> theIndexProvider, Provider<Kernel> theKernel, CancellationManager theCancellationManager) {
		// The index provider is resolved once at construction, so every connection to the system
		// database is opened from this same Index.
		mSystemIndex = theIndexProvider.get();
		mKernel = theKernel;
		mCancellationManager = theCancellationManager;
	}

	@Override
	public boolean respectsNamedGraphSecurity() {
		return false;
	}

	@Override
	public boolean canEvaluate(IRI theUri) {
		return theUri.toString().startsWith(SCHEME);
	}

	@Override
	public boolean answersSparqlQueries() {
		return true;
	}

	@Override
	public BatchingJoinArgServiceQuery createQuery(IRI theUri, PlanNode theArg) {
		// The cardinality starts as null, so the first estimateCardinality call computes it.
		return new KernelDatabaseServiceQuery(theUri, clearGraph(theArg, theUri), null);
	}

	// hack to support GRAPH clauses nested within the body of the db:// service for named graph security purposes
	// this makes it so that a db:// service does not override any other SERVICE clauses nested within the body
	private static PlanNode clearGraph(final PlanNode theNode, final Resource graph) {
		return TransformingPlanNodeVisitor.transform(theNode, new TransformingPlanNodeVisitor() {
			private PlanNode clear(final HasContext node) {
				// The context must be a constant before its value is read; a variable context is
				// never compared and the node is returned unchanged.
				return (Expressions.isConstant(node.getContext()) && graph.equals(node.getContext().getValue().value()))
						? node.toBuilder().context(null).build()
						: node;
			}

			@Override
			protected PlanNode transform(final ScopeNode scope) {
				// Only a scope whose context matches is rebuilt, with each child transformed again
				// and joined back in; a non-matching scope is returned whole, so nodes inside it
				// are not visited at all.
				if (Expressions.isConstant(scope.getContext()) && graph.equals(scope.getContext().getValue().value())) {
					final ScopeNode.ScopeNodeBuilder builder = scope.toBuilder().context(null);
					scope.getAllNodes().forEach(n -> builder.join(transform(n, this)));
					return builder.build();
				}
				else {
					return scope;
				}
			}

			@Override
			protected PlanNode transform(final ScanNode scan) {
				return clear(scan);
			}

			@Override
			protected PlanNode transform(final PropertyPathPlanNode pp) {
				return clear(pp);
			}
		});
	}

	/**
	 * A {@link ServiceQuery} implementation which delegates to {@link DatabaseConnection} of the <code>db://</code> URIs.
	 */
	private class KernelDatabaseServiceQuery extends BatchingJoinArgServiceQuery {

		// NOTE: every PlanNodeBodyServiceQuery instance must declare a named URI representation,
		//       so that each instance can declare its unique RDF representation in the generated plan.
		private final IRI mIRI;
		/**
		 * Null until the first estimate, unless a builder passed in a value; once set it is reused
		 * for every later estimate on this instance.
		 */
		private Cardinality mCachedCardinality;

		KernelDatabaseServiceQuery(IRI theIRI, PlanNode theBody, Cardinality theCardinality) {
			super(theIRI, theBody);
			mIRI = theIRI;
			mCachedCardinality = theCardinality;
		}

		@Override
		public boolean isBodySparqlQuery() {
			return true;
		}

		@Override
		protected SolutionIterator<Solution> evaluateBatch(ExecutionContext theContext, PlanVarInfo theVarInfo) {
			String aDb = mIRI.toString().substring(SCHEME.length());
			ConnectableConnection aConnection = null;
			try {
				// Authorization and unknown-database failures from connect land in the catch below
				// and leave as OperatorException.
				aConnection = connect(aDb);

				GraphFilter aGraphFilter = (GraphFilter) aConnection.getConnectionProperties().get(com.selrobex.drasator.plan.Plans.GRAPH_FILTER);
				// The factory uses this connection with the outer query's service registry and
				// memory context, and takes a supplier, so the combined monitor is built only when
				// the factory asks for it.
				QueryFactory aQueryFactory = new DefaultQueryFactory(aConnection, theContext.getServiceRegistry(),
				                                                     aGraphFilter, getGraphMapper(aConnection, aGraphFilter),
				                                                     Options.create(),
				                                                     theContext.getMemoryContext(),
				                                                     () -> getServiceMonitor(aDb, theContext.getMonitor()));

				// The body is rendered as a SELECT over the batch's variables and run at once
				// against the target database.
				SelectQueryResult aResult = aQueryFactory.select(
				  SPARQLRenderer.renderSelect(body(), theVarInfo, true), "http://api.drasator.com/")
				  .execute();

				// From here the iterator owns the connection; the caller must close the iterator
				// to release it.
				return new ConnectionCloseSolutionIterator(theContext, aResult, theVarInfo, body().getAllVars(), aConnection);
			} catch (Exception e) {
				// The connection is only closed here on failure; any error from closing is
				// attached to e as suppressed instead of replacing it.
				if (aConnection != null) {
					AutoCloser.closeSuppressedBy(e, aConnection);
				}
				// An OperatorException is rethrown as is; any other exception is wrapped so
				// callers see only OperatorException.
				Throwables.throwIfInstanceOf(e, OperatorException.class);
				throw new OperatorException(e);
			}
		}

		private GraphMapper getGraphMapper(final ConnectableConnection conn, final GraphFilter filter) {
			if (conn instanceof DatabaseConnection) {
				// Only a DatabaseConnection has graph aliases, mapped here under the graph filter
				// for READ actions; any other connection gets no mapping.
				return GraphMapper.filterAware(GraphMapper.forAliases(((DatabaseConnection) conn).graphAliases()), filter, ActionType.READ);
			}
			else {
				return GraphMapper.none();
			}
		}

		private ExecutionMonitor getServiceMonitor(final String db, final ExecutionMonitor mainQueryMonitor) {
			// The inner query stops when either the target database's default monitor or the outer
			// query's monitor is cancelled, so cancelling the outer query also stops this one.
			return new DelegatingExecutionMonitor(DefaultQueryFactory.getDefaultMonitor(mCancellationManager, db)) {
				@Override
				public void check() {
					super.check();
					mainQueryMonitor.check();
				}

				@Override
				public boolean isCancelled() {
					return super.isCancelled() || mainQueryMonitor.isCancelled();
				}

				@Nullable
				@Override
				public String getCancellationMessage() {
					String aMessage = super.getCancellationMessage();
					// When both monitors hold a message, the inner database's message is the one
					// reported.
					return aMessage != null ? aMessage : mainQueryMonitor.getCancellationMessage();
				}
			};
		}

		@Override
		public Cardinality estimateCardinality(ConnectableConnection theConn, Options theOptions) {
			// Note: we can make the assumption that we can cache this value since the current
			//       connection passed in is for the database whose plan the ServiceQuery is currently in
			if (mCachedCardinality == null) {
				String db = mIRI.toString().substring(SCHEME.length());
				try (ConnectableConnection aConn = connect(db)) {
					try {
						// Every failure in this block, from unwrapping the connection through
						// rendering, explain and plan parsing, falls to the fixed estimate of
						// 10000 with RANDOM accuracy.
						DatabaseConnection dbConn = aConn.as(DatabaseConnection.class).get();
						String bodyQuery = SPARQLRenderer.renderSelect(body(), PlanVarInfo.builder().build(), true);
						String optimizedPlan = dbConn.select(bodyQuery, "http://api.drasator.com/").explain();
						LOGGER.debug("Cardinality estimation used explain for database {}", db);
						mCachedCardinality = new PlanParser().parsePlanCardinality(optimizedPlan);

						if (!mCachedCardinality.isKnown()) {
							// Thrown only to reach the catch below, so a plan without a known
							// cardinality also gets the fixed estimate.
							throw new ParseException("Could not get cardinality from query plan:\n " + optimizedPlan);
						}
					} catch (Exception e) {
						mCachedCardinality = Cardinality.of(10000.0, Accuracy.RANDOM);
					}
				} catch (UnknownDatabaseException e) {
					LOGGER.debug("KernelDatabaseServiceQuery to non-existent database: {}", db);
					mCachedCardinality = Cardinality.of(Cardinality.MIN_VALUE);
				} catch (Exception e) {
					LOGGER.debug("Could not get cardinality estimation for KernelDatabaseServiceQuery", e);
					mCachedCardinality = Cardinality.of(10000.0, Accuracy.RANDOM);
				}
			}

			return mCachedCardinality;
		}

		@Override
		public Cardinality estimateJoinCardinality(ConnectableConnection theConn, Options theOptions, PlanNode joined) {
			Cardinality thisCard = estimateCardinality(theConn, theOptions);
			// The two sides share variables when any variable the joined node assures is also a
			// required input or a variable of this query.
			boolean commonVars = Sets.intersection(Sets.union(getRequiredInputBindings(), getAllVars()),
			                                       joined.getAssuredVars()).size() > 0;
			return CardinalityEstimations.estimateServiceQueryJoinCardinality(thisCard, joined.getCardinality(),
			                                                                  commonVars);
		}

		@Override
		public boolean isClosed() {
			return false;
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
			// The cached cardinality goes into the copy so it does not have to run explain again,
			// unless the body is later replaced.
			return new KernelDatabaseServiceQueryBuilder()
			  .cardinality(mCachedCardinality)
			  .serviceTerm(serviceTerm())
			  .body(body());
		}

	}

	private class KernelDatabaseServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

		private Cardinality mCardinality;

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
			// Mapping constants may change the service IRI and body, so the cached cardinality is
			// always dropped here.
			return cardinality(null).serviceTerm(mapping.apply((Constant) mServiceTerm)).body(replaceBodyConstants(dictionary, mapping, true));
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder body(PlanNode theBody) {
			// Only a different body clears the cached cardinality; setting the first body or an
			// equal one keeps it, which is why toBuilder's cardinality survives its later body
			// call.
			if (mBody != null && !mBody.equals(theBody)) {
				mCardinality = null;
			}
			mBody = theBody;
			return this;
		}

		public KernelDatabaseServiceQueryBuilder cardinality(Cardinality theCardinality) {
			mCardinality = theCardinality;
			return this;
		}

		@Override
		public KernelDatabaseServiceQuery build() {
			// The service term must hold an IRI value, since the query reads its database name
			// from the IRI text.
			return new KernelDatabaseServiceQuery((IRI) mServiceTerm.getValue().value(), mBody, mCardinality);
		}
	}

	private ConnectableConnection connect(String theDb) throws IndexException {
		// "system" is matched exactly and bypasses the kernel. The user must be a super user,
		// otherwise DrasatorAuthorizationException is thrown.
		if (theDb.equals("system")) {
			// only super users can query the system database
			String aUser = ShiroUtils.getAuthenticatedUsername();
			if (!mKernel.get().getUserManager().isSuperUser(aUser)) {
				throw new DrasatorAuthorizationException("Only super users are allowed to query the system database");
			}

			// can just open a connection to the system index directly because only super users
			// can query system and there is nothing elsewhere depending on the connection
			return ConnectableIndex.of(mSystemIndex.openConnection());
		}
		else {
			// Any other name is opened through the kernel as the current subject, wrapped so that
			// this call does not log the subject out, with no transaction, reasoning disabled and
			// read permission required.
			return (ConnectableConnection) ShiroUtils.executeAs(
					ShiroUtils.withoutLogout(SecurityUtils.getSubject()),
					() -> mKernel.get().getConnection(theDb, Kernel.NO_TX, Kernel.REASONING_DISABLED, Kernel.MUST_HAVE_READ)
			);
		}
	}

	/**
	 * A solution iterator which closes a database connection, and associated resources held by that connection, when closed.
	 */
	private static final class ConnectionCloseSolutionIterator extends SelectResultsToSolutionIterator {

		private final AutoCloseable mConn;

		ConnectionCloseSolutionIterator(final ExecutionContext theExecutionContext,
		                                final SelectQueryResult theResult,
		                                final PlanVarInfo theVarInfo,
		                                final Set<Integer> theVars,
		                                final AutoCloseable theConn) {
			super(theExecutionContext, theResult, theVarInfo, theVars);
			mConn = theConn;
		}

		@Override
		public void close() throws OperatorException {
			// The query results are closed first and then the connection, each through AutoCloser.
			AutoCloser.close(() -> super.close(), mConn);
		}
	}
}
