package com.selrobex.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.PathSerializationContext;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.PathSolution;
import com.selrobex.drasator.plan.eval.operator.impl.SingletonOp;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.LazyValueConstant;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.plan.util.ReplacementSemantics;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 <p>A service which takes the name of a stored query as a parameter, passes in the specified bindings, and executes
 that query.
 </p>
 */
public class StoredQueryService implements Service {

	private static final Logger LOGGER = LoggerFactory.getLogger(StoredQueryService.class);

	private final Provider<Kernel> mKernel;

	@Inject
	public StoredQueryService(final Provider<Kernel> theKernel) {
		mKernel = theKernel;
	}

	@Override
	public boolean respectsNamedGraphSecurity() {
		return false;
	}

	private ServiceQuery createQuery(final ExecutionContext execCxt, final IRI iri, final PlanNode body, final IntFunction<String> varNames) {
		final SQSContext sqsContext = SQSContext.create(body, varNames);
		// The stored query is looked up and parsed when the service call is translated. A name
		// unknown to the kernel surfaces from the lookup as QueryNotFoundException.
		return new SQServiceQuery(iri, getStoredPlan(mKernel.get(), sqsContext, execCxt, getQueryName(iri)), body, varNames);
	}

	private String getQueryName(final IRI serviceIri) {
		return serviceIri.toString().substring("query://".length());
	}

	@Override
	public boolean customTermReplacement() {
		return true;
	}

	@Override
	public PlanNode replaceQueryTerms(PlanNodeVarReplacer replacer, ServicePlanNode serviceNode) {
		return replaceBodyTerms(replacer, serviceNode);
	}

	private static PlanNode replaceBodyTerms(PlanNodeVarReplacer replacer, ServicePlanNode node) {
		PlanNode body = ((PlanNodeBodyServiceQuery) node.getQuery()).body();
		PlanNodeBodyServiceQuery query = (PlanNodeBodyServiceQuery) node.getQuery();
		// Substitution forces insertBind on for the body and then restores the caller's previous
		// setting on the shared replacer.
		if (replacer.getReplacementSemantics() == ReplacementSemantics.Substitution) {
			boolean insertBind = replacer.isInsertBind();
			PlanNode result = node.toBuilder().query(query.replaceBody(replacer.insertBind(true).replace(body))).build();
			replacer.insertBind(insertBind);
			return result;
		} else {
			Map<QueryTerm, QueryTerm> replacements = replacer.getReplacementMap();
			Map<QueryTerm, QueryTerm> constants = Maps.newHashMap();
			Map<Integer, Expression> bindMap = Maps.newHashMap();
			// Constants on the left are replaced inside the body. A body variable mapped to a
			// constant is inlined as a BIND. A body variable mapped to another variable gets a
			// BIND that computes the new name from the old one. Mappings for variables not in the
			// body are ignored.
			replacements.forEach((from, to) -> {
				if (Expressions.isConstant(from)) {
					constants.put(from, to);
				} else if (body.getAllVars().contains(from.getName())) {
					if (Expressions.isConstant(to)) {
						// if left side is variable and right side is constant, then we can "inline"
						bindMap.put(from.getName(), to);
					} else {
						// for joins, we basically need to inject BIND expression to rename the variable
						bindMap.put(to.getName(), from);
					}
				}
			});
			PlanNode newBody = body;
			if (!constants.isEmpty()) {
				newBody = replacer.copy(constants).replace(newBody);
			}
			if (!bindMap.isEmpty()) {
				newBody = PlanNodes.scopeOf(PlanNodes.bind().arg(newBody).bindAll(bindMap).build());
			}
			// The original node is returned unchanged when no replacement applied, so identity
			// checks by callers still see "no change".
			if (newBody == body) {
				return node;
			} else {
				return node.toBuilder().query(query.replaceBody(newBody)).build();
			}
		}
	}

	private PlanWithNamespaces getStoredPlan(Kernel kernel, SQSContext sqsContext, ExecutionContext execCxt, String queryName) {
		StoredQuery query = kernel.getStoredQueries().get(queryName);
		String dbName = execCxt.get(ConnectionContext.DATABASE_NAME);
		// A stored query whose database is "*" may run over any database. Otherwise the names must
		// match exactly.
		if (!query.getDatabase().equals(dbName) && !query.getDatabase().equals("*")) {
			throw new QueryExecutionFailure("Stored query " + queryName + " cannot be executed over " + dbName);
		}
		SPARQLUtil.QueryType type = SPARQLUtil.getType(query.getQuery());
		// Only SELECT and PATH stored queries can be called through this service; anything else
		// fails at plan time.
		if (type != SPARQLUtil.QueryType.SELECT && type != SPARQLUtil.QueryType.PATH) {
			throw new MalformedQuery("Unsupported query type of the stored query " + queryName + ": " + type);
		}

		final Namespaces namespaces =
				((ConnectableIndexConnection) execCxt.getConnection()
				                                     .as(ConnectableIndexConnection.class)
				                                     .orElseThrow(() -> new IllegalStateException("Connection to index not present"))).getNamespaces();
		PlanContext planCxt = PlanContext.builder()
		                                 .services(execCxt.getServiceRegistry())
		                                 .namespaces(namespaces)
		                                 .build();
		QueryParserImpl parser = new QueryParserImpl(planCxt, namespaces);
		// The stored text is parsed with "tag:drasator:api:" as base and with a var-info builder
		// seeded from the main plan's variable info.
		Plan storedPlan = parser.parseQuery(query.getQuery(), "tag:drasator:api:", PlanVarInfo.builder(execCxt.getPlan().getVarInfo()));
		QueryDataset dataset = getDataset(storedPlan, sqsContext, execCxt);
		// here we replace constant TRIDs with TRIDs from the main query
		storedPlan = AssignConstantIds.assign(storedPlan, execCxt.getMappings());
		return new PlanWithNamespaces(Plan.create(storedPlan.getNode(), dataset, storedPlan.getVarInfo()), namespaces);
	}

	private QueryDataset getDataset(Plan queryPlan, SQSContext sqsContext, ExecutionContext execCxt) {
		GraphMapper mapper = GraphMapper.filterAware(execCxt.getGraphMapper(), execCxt.getGraphFilter(), ActionType.READ);
		// Dataset precedence: the service call's own dataset comes first, then the stored query's
		// FROM clauses, and otherwise the active graph of the current execution. Only the first
		// two go through the read-filtered mapper.
		if (!sqsContext.getDataset().isEmpty()) {
			return sqsContext.getDataset().map(mapper);
		} else if (queryPlan.getQueryDataset().isDefined()) {
			return queryPlan.getQueryDataset().map(mapper);
		} else {
			return execCxt.getCachedActiveGraph().getQueryDataset();
		}

	}

	@Override
	public PlanNode translate(final ExecutionContext execCxt, final IRI iri, final PlanNode body, final IntFunction<String> varNames, final Function<String, Integer> varAllocator, final boolean silent) {
		return PlanNodes.service()
		                .query(createQuery(execCxt, iri, body, varNames))
		                .silent(silent)
		                .build();
	}

	@Override
	public boolean canEvaluate(final IRI iri) {
		return iri.toString().startsWith("query://");
	}

	@Override
	public boolean supportsConstantReplacement() {
		return true;
	}

	@Override
	public boolean answersSparqlQueries() {
		return true;
	}

	@Override
	public boolean isAccessibleFrom(String database, IRI serviceIri) {
		return true;
	}

	@Override
	public BooleanSupplier getAvailability(final IRI serviceIri) {
		String qName = getQueryName(serviceIri);
		try {
			StoredQuery query = mKernel.get().getStoredQueries().get(qName);
			// Availability is delegated to the stored query on every call, while a missing query
			// yields a supplier that is always false.
			return query::isAvailable;
		} catch (QueryNotFoundException e) {
			LOGGER.debug("Stored query not found {}", qName);
		}
		// the stored query does not exist, so the service is never available
		return () -> false;
	}

	private static final class SQServiceQuery extends PlanNodeBodyServiceQuery {

		private final String mQueryName;
		private final SQSContext mSQSContext;
		private final Plan mStoredPlan;
		private final Iterable<Namespace> mNamespaces;
		private final SPARQLUtil.QueryType mType;


		SQServiceQuery(final IRI iri, final PlanWithNamespaces storedPlan, final PlanNode body, IntFunction<String> varNames) {
			super(iri, body);
			mQueryName = iri.toString().substring("query://".length());
			mSQSContext = SQSContext.create(body, varNames);
			mStoredPlan = storedPlan.mPlan;
			mNamespaces = storedPlan.mNamespaces;
			// The type is taken from the parsed plan, PATH when any PathPlanNode is present,
			// rather than from the query text.
			mType = PlanNodes.find(mStoredPlan.getNode(), n -> n instanceof PathPlanNode).isPresent()
					? SPARQLUtil.QueryType.PATH
					: SPARQLUtil.QueryType.SELECT;
			validate();
		}

		private void validate() {
			// For path queries the stored variable named "path" carries the result path and
			// therefore cannot also be fed in from the main query.
			if (mType == SPARQLUtil.QueryType.PATH && mSQSContext.getInputVariables().contains(mStoredPlan.getVarInfo().getVarId("path"))) {
				throw new MalformedQuery("The ?path cannot be an input variable");
			}
		}

		@Override
		public Set<Integer> getRequiredUnboundOutputs() {
			// All mapped variables that are not inputs must be unbound on input
			return Sets.filter(mSQSContext.getVariables(),
			                   id -> !mSQSContext.getInputVariables().contains(id));
		}

		@Override
		public String getUnsatisfiableConstraintsMessage(PlanVarInfo varInfo) {
			return "Unable to bind input variables for Stored Query Service call:\n" + explain(varInfo);
		}

		@Override
		public boolean isBodySparqlQuery() {
			return false;
		}

		@Override
		public Set<Integer> getRequiredInputBindings() {
			return mSQSContext.getUnboundInputVariables();
		}

		@Override
		public boolean supportsJoinArgument() {
			// A join argument is only accepted when the call is correlated with the outer query.
			return mSQSContext.isCorrelated();
		}

		@Override
		public boolean preservesJoinArgumentOrdering() {
			return true;
		}

		@Override
		public String explain(final PlanVarInfo varInfo) {
			QueryTermRenderer termRenderer = new QueryTermRenderer(varInfo);
			StringBuilder builder = new StringBuilder("StoredQuery(").append(mQueryName)
			                                                         .append(": (");

			ImmutableMap<String, Constant> constantBindings = mSQSContext.getConstantBindings();

			Predicate<Integer> isRemapped = var -> mSQSContext.mainQueryVarToStoredQueryVar(var) != null;

			// the input variables together with the variables bound to constants, without duplicates and sorted
			Stream<String> inputs = Stream.concat(
				mSQSContext.getInputVariables().stream()
					.map(varInfo::getName),
				constantBindings.keySet().stream())
				.distinct()
				.sorted();

			builder.append(Joiner.on(", ")
								 .join(inputs
										   .map(var -> {
											   int varId = varInfo.getVarId(var);
											   Constant constant = mSQSContext.getConstantBindings().get(var);

											   String storedVar = mSQSContext.mainQueryVarToStoredQueryVar(varId);

											   // if the variable isn't remapped to one in the stored query
											   // then the variable is the same in both queries. Otherwise, we
											   // display the renamed variable
											   String varStr = "?" + MoreObjects.firstNonNull(storedVar, var);

											   if (constant != null) {
												   String constantStr = termRenderer.render(constant.getValue().value());

												   // a correlated variable is displayed as <CONSTANT> as <VAR> to indicate that the
												   // constant value is 'projected' into the var; otherwise it is displayed as
												   // <VAR> = <CONSTANT> to indicate a constant binding for the query
												   return isCorrelatedOn(var) ? constantStr + " as " + varStr : varStr + " = " + constantStr;
											   } else {
												   return "?" + var;
											   }
										   })
										   .collect(Collectors.toList())))
				   .append(") -> (")
				   .append(Joiner.on(", ")
				                 .join(mSQSContext.getVariables()
				                                  .stream()
				                                  // only project variables that do not have a corresponding key var or that were remapped
				                                  .filter(v -> !mSQSContext.getInputVariables().contains(v) || isRemapped.test(v))
				                                  .map(varId -> {
					                                  String var = varInfo.getName(varId);

					                                  // get the name of the variable in the stored plan
					                                  String storedVar = mSQSContext.mainQueryVarToStoredQueryVar(varId);

					                                  // if the variables are the same then just render the variable name
					                                  return Objects.equal(var, storedVar)
							                                  ? "?" + var : "?" + storedVar + " as ?" + var;
				                                  })
				                                  .sorted()
				                                  .collect(Collectors.toList())))
				   .append(")");

			if (mSQSContext.isSlice()) {
				renderOffsetLimit(mSQSContext, builder);
			}

			termRenderer.setNamespaces(mNamespaces);
			if (!mSQSContext.getDataset().isEmpty()) {
				builder.append(", ");
				renderDataset(mSQSContext.getDataset(), builder);
			}

			builder.append(") {")
			       .append(System.lineSeparator());
			ExplainRenderer renderer = new ExplainRenderer();
			// we filter the default namespaces so that only prefixes that were
			// actually defined in the query are output in the explain plan.
			Set<Namespace> standard = Namespaces.DEFAULT.stream().collect(Collectors.toSet());
			renderer.setNamespaces(ImmutableNamespaces.of(Streams.stream(mNamespaces)
			                                                     .filter(ns -> !standard.contains(ns))
			                                                     .collect(Collectors.toSet())));
			builder.append(renderer.render(mStoredPlan));
			return builder.append('}').toString();
		}

		private void renderOffsetLimit(SQSContext context, final StringBuilder builder) {
			Set<String> options = Stream.concat(
				context.getOffset().map(x -> "offset=" + x).map(Stream::of).orElseGet(Stream::empty),
				context.getLimit().map(x -> "limit=" + x).map(Stream::of).orElseGet(Stream::empty)
			).collect(Collectors.toSet());
			if (!options.isEmpty()) {
				builder.append(" ").append(Joiner.on(", ").join(options));
			}
		}

		private void renderDataset(QueryDataset dataset, StringBuilder builder) {
			// Renders e.g. "from <g1>,<g2>; from named <g3>"; named graphs alone omit the leading
			// "; ".
			if (!dataset.getDefaultGraphs().isEmpty()) {
				renderGraphs("from ", dataset.getDefaultGraphs(), builder);
				if (!dataset.getNamedGraphs().isEmpty()) {
					renderGraphs("; from named ", dataset.getNamedGraphs(), builder);
				}
			} else if (!dataset.getNamedGraphs().isEmpty()) {
				renderGraphs("from named ", dataset.getNamedGraphs(), builder);
			}
		}

		private void renderGraphs(String prefix, Set<Resource> graphs, StringBuilder builder) {
			builder.append(prefix).append(Joiner.on(',').join(graphs));
		}

		@Override
		public Cardinality estimateCardinality(final ConnectableConnection conn, final Options options) {
			// With inputs the result depends on the bound values, so no estimate is given.
			if (!mSQSContext.getInputVariables().isEmpty()) {
				// if we have inputs, then just return unknown
				return Cardinality.UNKNOWN;
			} else if (mStoredPlan.getNode().getCardinality().isKnown()) {
				return mStoredPlan.getNode().getCardinality();
			} else {
				// The result of costOf is discarded; the call is made so that the stored root's
				// cardinality is filled in, and that cardinality is then read.
				getCostsForScopes(ExecutionContext.create(conn, mStoredPlan))
						.costOf(mStoredPlan.getNode());
				return mStoredPlan.getNode().getCardinality();
			}
		}

		@Override
		public Cardinality estimateJoinCardinality(ConnectableConnection conn, Options options, PlanNode arg) {
			if (!mSQSContext.getInputVariables().isEmpty()) {
				// With inputs, the estimate is made over a join of the argument and the stored
				// root, using the stored plan's dataset.
				Plan plan = Plan.create(PlanNodes.join(arg, mStoredPlan.getNode()), 
				                        mStoredPlan.getQueryDataset());
				return OptimizerUtil.estimateCardinality(Arrays.asList(arg, mStoredPlan.getNode()),
				                                         getCostsForScopes(ExecutionContext.create(conn, plan)));
			}
			return super.estimateJoinCardinality(conn, options, arg);
		}

		private Costs getCostsForScopes(final ExecutionContext cxt) {
			return Costs.newCosts(cxt)
			            .estimateScopes()
			            .info(mStoredPlan.getVarInfo())
			            .build();
		}

		@Override
		public ImmutableSet<Integer> getAssuredVars() {
			return getAllVars();
		}

		@Override
		public ImmutableSet<Integer> getAllVars() {
			return mSQSContext.getVariables();
		}


		/**
		 * A stored variable with no main-query counterpart (negative id) is treated as correlated.
		 */
		private boolean isCorrelatedOn(String storedVar) {
			int mainVar = mSQSContext.storedQueryVarToMain(storedVar);
			// returns true if the query is correlated with the outer query on the variable that we are projecting
			if (mainVar < 0) {
				return true;
			} else {
				return mSQSContext.getInputVariables().contains(mainVar);
			}
		}

		@Override
		public SolutionIterator<?> evaluate(final ExecutionContext execCxt,
		                                    final Operator arg,
		                                    final PlanVarInfo varInfo)
				throws OperatorException {
			// enterQuery returns false when this stored query is already being evaluated further
			// up the chain; the message lists the chain ending in the repeated name, e.g. "a -> b
			// -> a".
			if (!execCxt.enterQuery(mQueryName)) {
				throw new OperatorException("Circular stored query evaluation detected: " +
						Joiner.on(" -> ")
						      .join(Iterables.concat(execCxt.getQueryNames(), Collections.singleton(mQueryName))));
			}

			// The stored query plan was already pre-processed that is why the query can be executed directly
			// here, rebinding the const triple IDs
			Plan plan = AssignConstantIds.assign(mStoredPlan, execCxt.getMappings());
			PlanVarInfo queryVarInfo = plan.getVarInfo();

			final Map<String, Constant> bindings = mSQSContext.getConstantBindings();

			// constants for variables correlated with the outer query are substituted into the plan,
			// the remaining constant bindings are joined into it
			if (!bindings.isEmpty()) {

				PlanNodeVarReplacer joinReplacer = null;
				PlanNodeVarReplacer replacer = null;

				for (Map.Entry<String, Constant> bnd : bindings.entrySet()) {
					QueryTerm constant = bnd.getValue();
					int storedVarName = queryVarInfo.getVarId(bnd.getKey());
					if (isCorrelatedOn(bnd.getKey())) {
						// Replacers are created lazily, so a plan with only one kind of binding
						// only gets the corresponding replacer.
						replacer = replacer == null ? PlanNodeVarReplacer.create().allScopes(true).substitute() : replacer;
						replacer.var(storedVarName, constant);
					} else {
						joinReplacer = joinReplacer == null ? PlanNodeVarReplacer.create().allScopes(true).join() : joinReplacer;
						joinReplacer.var(storedVarName, constant);
					}
				}

				// Correlated constants are substituted first and the remaining ones are joined
				// into the already substituted tree. Either replacer is null when no binding of
				// its kind exists.
				plan = Plan.create(replace(plan.getNode(), replacer, joinReplacer),
				                   plan.getQueryDataset(),
				                   queryVarInfo);
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Stored query's {} unoptimized plan:{}{}", mQueryName, System.lineSeparator(), new ExplainRenderer().render(plan));
			}

			IntUnaryOperator mainToStored = v -> queryVarInfo.getVarId(mSQSContext.mainQueryVarToStoredQueryVar(v));
			if (mSQSContext.isSlice()) {
				PlanNode root = plan.getNode();
				Optional<Long> offset = mSQSContext.getOffset();
				Optional<Long> limit = mSQSContext.getLimit();
				PlanNode sliceArg = root;
				if (root instanceof SlicePlanNode) {
					// An existing slice at the root of the stored plan is unwrapped so that only
					// one slice is applied. The service call's own offset and limit take
					// precedence, and the stored values fill in whatever the call leaves out. For
					// example, a stored LIMIT 10 called with offset 5 becomes slice(arg, 5, 10).
					sliceArg = ((SlicePlanNode) root).getArg();
					if (!limit.isPresent()) {
						limit = Optional.of(((SlicePlanNode) root).getLimit());
					}
					if (!offset.isPresent()) {
						offset = Optional.of(((SlicePlanNode) root).getOffset());
					}
				}
				// missing offset and limit default to 0 and -1
				root = PlanNodes.slice(sliceArg, offset.orElse(0L), limit.orElse(-1L));
				plan = Plan.create(root, plan.getQueryDataset(), plan.getVarInfo());
			}

			try {
				switch (mType) {
					case SELECT:
						return evaluateSelect(plan, arg, execCxt, mainToStored);
					case PATH:
					default:
						return evaluatePaths(plan, arg, execCxt, mainToStored);
				}
			} finally {
				// This runs as soon as the iterator has been built, not when it is exhausted, so
				// the name entered above is always removed, even when building the iterator
				// throws.
				execCxt.leaveQuery(mQueryName);
			}
		}

		private PlanNode replace(PlanNode root, PlanNodeVarReplacer replacer, PlanNodeVarReplacer joinReplacer) {
			PlanNode result = root;
			if (replacer != null) {
				result = replacer.replace(root);
			}
			if (joinReplacer != null) {
				result = joinReplacer.replace(result);
			}
			return result;
		}

		private SolutionIterator<?> evaluateSelect(final Plan selectPlan,
		                                           final Operator arg,
		                                           final ExecutionContext execCxt,
		                                           final IntUnaryOperator mainToStored) {
			PlanNode root = selectPlan.getNode();
			Solution joinSolution = getJoinSolution(selectPlan, execCxt, mainToStored);

			final Operator joinArg;
			final int[] joinKeysMain;
			final int[] joinKeysStored;

			if (arg != null) {
				joinArg = arg;
				joinKeysMain = new int[mSQSContext.getInputVariables().size()];
				joinKeysStored = new int[mSQSContext.getInputVariables().size()];

				int i = 0;
				for (int input : mSQSContext.getInputVariables()) {
					joinKeysMain[i] = input;
					joinKeysStored[i] = mainToStored.applyAsInt(input);
					i++;
				}
			} else {
				joinArg = new SingletonOp(execCxt, getConstantInputSolution(execCxt));
				// Without a join argument, a single row holding the constants that map to
				// main-query variables drives the loop once, and there are no join keys to copy.
				joinKeysMain = joinKeysStored = new int[0];
			}

			Solution returnedSolution = getTargetSolution(execCxt, joinArg);

			VariableReplacementSolutionTable
					queryTable = new VariableReplacementSolutionTable(root, selectPlan.getVarInfo(), selectPlan.getQueryDataset(), execCxt, joinKeysStored)
					.replaceJoinKeysBySubstitution()
					.applyRewritings(true)
					.preventMemManagementControl();

			return SolutionIterator.of(new CloseableIterator.AbstractCloseableIterator<Solution>() {

				private CloseableIterator<Solution> mCurrent = SolutionIterator.empty();

				private final Solution.VariableCursor mVarCursor = new Solution.VariableCursor();

				private Solution mArgCurrent;

				@Override
				public void close() throws RuntimeException {
					// Both the per-row iterator and the solution table are released, including
					// when iteration stops early.
					AutoCloser.close(mCurrent, queryTable);
				}

				@Override
				protected Solution computeNext() {

					while (true) {

						while (mCurrent.hasNext()) {
							final Solution next = mCurrent.next();
							// copy the projected variables that the join argument left unbound
							// from the stored query result into the returned solution
							mSQSContext.getVariables().forEach(var -> {
								// Variables that the join argument already bound were copied into
								// returnedSolution by Solutions.copy and are never overwritten
								// here.
								if (mArgCurrent.get(var) == 0L) {
									// if join argument has a zero value, that means that the value for this variable was not bound
									// by join argument, so it should be bound in this step if resulting solution contains variable bindings
									int storedVar = mainToStored.applyAsInt(var);
									mVarCursor.clear();

									// The cursor is cleared first, so a negative id (variable
									// absent from the stored plan) writes an unbound value instead
									// of a value left over from the previous variable.
									if (storedVar >= 0) {
										// the value may or may not be there because the variable is not even queried
										mVarCursor.name = storedVar;
										next.readVariable(mVarCursor);
									}
									mVarCursor.name = var;
									returnedSolution.writeVariable(mVarCursor);
								}
							});
							// The same returnedSolution instance is handed out for every result
							// and overwritten on the next call, so a consumer that keeps a
							// solution past the next call to hasNext/next must copy it first.
							return returnedSolution;
						}

						// The exhausted per-row iterator is closed before the next argument row is
						// fetched, so at most one compatibleWith iterator is open at a time.
						mCurrent.close();

						if (!joinArg.hasNext()) {
							break;
						} else {
							mArgCurrent = joinArg.next();
							Solutions.copy(returnedSolution, mArgCurrent);

							for (int i = 0; i < joinKeysMain.length; i++) {
								// Each input key of the current argument row is placed into
								// joinSolution under its stored-plan id. The constants set by
								// getJoinSolution stay in place across rows.
								joinSolution.set(joinKeysStored[i], mArgCurrent.get(joinKeysMain[i]));
							}

							mCurrent = queryTable.compatibleWith(joinSolution);
						}
					}

					return endOfData();
				}
			});
		}

		/**
		 * Sized for the union of the projected variables and the argument's variables, so both the
		 * copied argument row and the stored results fit in one solution.
		 */
		private Solution getTargetSolution(final ExecutionContext execCxt, final Operator arg) {
			// this contains a space for all the projected variables of the subquery
			// as well as all variables of the join argument
			SolutionFactory<?> factory = execCxt.getSolutionFactory().variables(Sets.union(mSQSContext.getVariables(), arg.getVars()));
			return factory.newSolution();
		}

		private Solution getJoinSolution(final Plan subquery,
		                                 final ExecutionContext execCxt,
		                                 final IntUnaryOperator mainToStored) {
			PlanVarInfo subqueryVarInfo = subquery.getVarInfo();
			// The lookup keys are the stored ids of the constant-bound variables plus the stored
			// ids of the unbound inputs.
			Set<Integer> lookupKeys = Streams.concat(mSQSContext.getConstantBindings()
			                                                    .keySet()
			                                                    .stream()
			                                                    .map(subqueryVarInfo::getVarId),
			                                         mSQSContext.getUnboundInputVariables()
			                                                    .stream()
			                                                    .map(mainToStored::applyAsInt))
			                                .collect(Collectors.toSet());
			Solution solution = execCxt.getSolutionFactory().variables(lookupKeys).newSolution();

			// we set the map of the bindings corresponding to the actually used variables of the stored query
			mSQSContext.getConstantBindings()
			           .forEach((var, constant) -> solution.set(subqueryVarInfo.getVarId(var), constant.getIndex()));

			return solution;
		}

		private Solution getConstantInputSolution(final ExecutionContext execCxt) {
			// we allocate a solution only for main query variables correspondingly mapped to constants in the stored query
			Set<Integer> mainVarsBoundToConstants =
					mSQSContext.getConstantBindings()
					           .keySet()
					           .stream()
					           .map(mSQSContext::storedQueryVarToMain)
					           .filter(v -> v >= 0)
					           .collect(Collectors.toSet());
			Solution solution = execCxt.getSolutionFactory().variables(mainVarsBoundToConstants).newSolution();
			mSQSContext.getConstantBindings()
			           .forEach((var, constant) -> {
				           int mainVar = mSQSContext.storedQueryVarToMain(var);
				           if (mainVar >= 0) {
					           solution.set(mSQSContext.storedQueryVarToMain(var), constant.getIndex());
				           }
			           });

			return solution;
		}

		/**
		 * Evaluates a stored path query once per solution of the join argument: the input variables are
		 * substituted by their values from the argument, the resulting plan is executed and the path
		 * solutions are copied, together with the argument's bindings, into the output solution.
		 */
		private SolutionIterator<?> evaluatePaths(final Plan plan, Operator arg, final ExecutionContext execCxt, final IntUnaryOperator mainToStored) {
			final MappingDictionary mappings = execCxt.getMappings();
			PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create()
			                                                  .allScopes(true)
			                                                  .substitute();


			Solution lookupSolution = getJoinSolution(plan, execCxt, mainToStored);
			Operator joinArg = arg == null ? new SingletonOp(execCxt, getConstantInputSolution(execCxt)) : arg;
			// this contains all the projected variables of the subquery

			Solution targetSolution = getTargetSolution(execCxt, joinArg);

			// child plans are executed through this context (the built context keeps no per-operator memory trackers)
			ExecutionContext singleTrackerCxt = execCxt;

			return SolutionIterator.of(new CloseableIterator.AbstractCloseableIterator<Solution>() {

				private SolutionIterator<?> mCurrent = SolutionIterator.empty();

				private final int[] mInputs =
						mSQSContext.getInputVariables()
						           .stream()
						           .mapToInt(Integer::intValue)
						           .toArray();

				@Override
				public void close() {
					mCurrent.close();
				}

				@Override
				protected Solution computeNext() {

					// Argument rows whose child plan yields nothing are skipped, and the loop
					// moves on until some row produces a result or the argument is exhausted.
					while (!mCurrent.hasNext()) {

						// close current uncompleted operator (in case of limit, for example)
						mCurrent.close();

						if (!joinArg.hasNext()) {
							return endOfData();
						} else {
							Solution argNext = joinArg.next();

							Solutions.copy(targetSolution, argNext);

							// zero out the replacer before running
							// the replacer will modify the query rendition by replacing input variables by the corresponding bindings
							replacer.reset();

							for (int var : mInputs) {
								long value = argNext.get(var);
								int storedName = mainToStored.applyAsInt(var);
								// A value of 0 means the argument left the input unbound. The
								// variable then stays a variable in the plan instead of being
								// replaced by a constant.
								if (value != 0) {
									replacer.var(storedName, new LazyValueConstant(value, mappings));
								}

								lookupSolution.set(storedName, value);
							}

							final Plan newPlan = Plan.create(replacer.replace(plan.getNode()),
							                                 plan.getQueryDataset(),
							                                 plan.getVarInfo());

							// Every argument row produces a freshly substituted plan that is
							// optimized and executed as a child, so the cost grows with the number
							// of argument rows.
							mCurrent = mapResults(newPlan,
							                      singleTrackerCxt.optimizeAndExecuteChild(newPlan),
							                      execCxt, mainToStored, targetSolution, argNext);
						}
					}

					// This returns the shared targetSolution filled by mapResults, so the same
					// instance comes back for every path.
					return mCurrent.next();
				}
			});
		}

		private SolutionIterator<?> mapResults(Plan plan, SolutionIterator<?> results,
		                                       ExecutionContext execCxt,
		                                       IntUnaryOperator mainToStored,
		                                       Solution targetSolution, Solution argSolution) {
			PathPlanNode pathNode = (PathPlanNode) PlanNodes.find(plan.getNode(), n -> n.getType() == PlanNodeType.Path)
			                                                .orElseThrow(() -> new MalformedQuery("Invalid path query: " + new ExplainRenderer().render(plan)));
			QueryMappingDictionary mappings = execCxt.getMappings();

			// A new path serialization context is registered in the mappings for every argument
			// row that reaches this method.
			int pathContextKey = mappings.registerPathSerializationContext(createPathSerializationContext(pathNode, execCxt));
			Solution.VariableCursor cursor = new Solution.VariableCursor();

			return SolutionIterator.map(results, solution -> {
					for (int resultVar : mSQSContext.getVariables()) {
						int storedVar = mainToStored.applyAsInt(resultVar);
						// The path variable is bound as a PathLiteral value rather than a
						// dictionary index. The literal refers to the serialization context
						// registered above.
						if (storedVar == pathNode.getPathVariable().getName() && solution instanceof PathSolution) {
							PathSolution pathSoln = (PathSolution) solution;
							// the path is bound as a path literal rather than as an index
							targetSolution.setValue(resultVar,
									new PathLiteral(pathSoln.getEdges(),
											pathSoln.getStartVar(),
											pathSoln.getEndVar(),
											pathContextKey),
									mappings);
						} else if (argSolution.get(resultVar) == 0) {
							// do not overwrite any values here, because they are already copied
							cursor.clear();
							cursor.name = storedVar;
							solution.readVariable(cursor);
							cursor.name = resultVar;
							targetSolution.writeVariable(cursor);
						}
					}
				    return targetSolution;
				});
		}

		@Override
		public PlanNode replaceBodyTerms(PlanNodeVarReplacer replacer, ServicePlanNode node) {
			assert this == node.getQuery();
			return StoredQueryService.replaceBodyTerms(replacer, node);

		}

		private PathSerializationContext createPathSerializationContext(final PathPlanNode pathNode, final ExecutionContext execCxt) {
			boolean reversed = pathNode.isReversed();
			// For a reversed path the start and end variables are swapped, so the context always
			// describes the path in its stored direction.
			return new PathSerializationContext(reversed ? pathNode.getPathEnd().getVariable() : pathNode.getPathStart().getVariable(),
			                                    reversed ? pathNode.getPathStart().getVariable() : pathNode.getPathEnd().getVariable(),
			                                    execCxt.getSolutionFactory().variables(pathNode.getPath().getAllVars()));
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
			return new SQServiceQueryBuilder(new PlanWithNamespaces(mStoredPlan, mNamespaces), mSQSContext.getMainVarNames())
					.serviceTerm(serviceTerm())
					.body(body());
		}
	}

	private static final class SQServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
		private final PlanWithNamespaces mStoredPlan;
		private final IntFunction<String> mVarNames;

		SQServiceQueryBuilder(PlanWithNamespaces storedPlan, IntFunction<String> varNames) {
			this.mVarNames = varNames;
			this.mStoredPlan = storedPlan;
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
			// Only non-validating constant replacement is supported here; a true flag throws
			// IllegalArgumentException.
			Preconditions.checkArgument(!performValidation);
			return new PlanNodeBodyServiceQuery.CanonicalizedPlanNodeBodyServiceQueryBuilder(this)
					.body(replaceBodyConstants(dictionary, mapping, false));
		}

		@Override
		public PlanNodeBodyServiceQuery build() {
			// Building creates a new SQServiceQuery, which recomputes the context from the new
			// body and re-runs validate. The stored plan is reused and not fetched from the kernel
			// again.
			return new SQServiceQuery((IRI) mServiceTerm.getValue().value(), mStoredPlan, mBody, mVarNames);
		}
	}

	private static final class PlanWithNamespaces {
		private final Plan mPlan;
		private final Iterable<Namespace> mNamespaces;

		PlanWithNamespaces(final Plan thePlan, final Iterable<Namespace> theNamespaces) {
			mPlan = thePlan;
			mNamespaces = theNamespaces;
		}
	}
}
