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
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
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
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Arrays;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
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

	private static String getQueryName(final IRI serviceIri) {
		return serviceIri.toString().substring("query://".length());
	}

	/**
	 * The stored queries being evaluated on this thread, outermost first: a stored query that calls itself, directly or
	 * through others, is refused.
	 */
	private static final ThreadLocal<Deque<String>> EVALUATING = ThreadLocal.withInitial(ArrayDeque::new);

	private static Plan getStoredPlan(Kernel kernel, SQSContext sqsContext, ExecutionContext execCxt, String queryName) {
		StoredQuery query = kernel.getStoredQueries().get(queryName);
		String dbName = Optional.ofNullable(execCxt.get(ConnectionContext.DATABASE_NAME))
		                        .orElseGet(() -> execCxt.getConnection().getConnectionProperties().get(ConnectionContext.DATABASE_NAME));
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
				execCxt.getConnection()
				                                     .as(ConnectableIndexConnection.class)
				                                     .orElseThrow(() -> new IllegalStateException("Connection to index not present")).getNamespaces();
		PlanContext planCxt = PlanContext.builder()
		                                 .services(execCxt.getServiceRegistry())
		                                 .namespaces(namespaces)
		                                 .build();
		QueryParserImpl parser = new QueryParserImpl(planCxt, namespaces);
		// The stored text is parsed with "tag:drasator:api:" as base and with a var-info builder
		// seeded from the main plan's variable info.
		Plan storedPlan;
		try {
			storedPlan = parser.parseQuery(query.getQuery(), "tag:drasator:api:");
		}
		catch (Exception e) {
			throw new MalformedQuery("Stored query " + queryName + " does not parse: " + e.getMessage());
		}
		QueryDataset dataset = getDataset(storedPlan, sqsContext, execCxt);
		// here we replace constant TRIDs with TRIDs from the main query
		storedPlan = AssignConstantIds.assign(storedPlan, execCxt.getMappings());
		return Plan.create(storedPlan.getNode(), dataset, storedPlan.getVarInfo());
	}

	private static QueryDataset getDataset(Plan queryPlan, SQSContext sqsContext, ExecutionContext execCxt) {
		// Dataset precedence: the service call's own dataset comes first, then the stored query's
		// FROM clauses, and otherwise the active graph of the current execution. The child plan
		// runs under the execution's graph filter.
		if (!sqsContext.getDataset().isEmpty()) {
			return sqsContext.getDataset();
		} else if (queryPlan.getQueryDataset() != QueryDataset.DEFAULT) {
			return queryPlan.getQueryDataset();
		} else {
			return execCxt.getCachedActiveGraph().getQueryDataset();
		}

	}

	@Override
	public PlanNode translate(final IRI iri, final PlanNode body, final IntFunction<String> varNames, final boolean silent) {
		// the stored query is looked up and parsed when the call is evaluated (its database, namespaces and
		// dictionary are the execution's)
		return PlanNodes.service()
		                .query(new SQServiceQuery(mKernel, iri, body, varNames))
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

		private final Provider<Kernel> mKernel;
		private final String mQueryName;
		private final SQSContext mSQSContext;

		SQServiceQuery(final Provider<Kernel> theKernel, final IRI iri, final PlanNode body, IntFunction<String> varNames) {
			super(iri, body);
			mKernel = theKernel;
			mQueryName = getQueryName(iri);
			mSQSContext = SQSContext.create(body, varNames);
		}

		private void validate(final Plan storedPlan) {
			// For path queries the stored variable named "path" carries the result path and
			// therefore cannot also be fed in from the main query.
			if (PlanNodes.find(storedPlan.getNode(), n -> n instanceof PathPlanNode).isPresent()
			    && mSQSContext.getInputVariables().contains(storedPlan.getVarInfo().getVarId("path"))) {
				throw new MalformedQuery("The ?path cannot be an input variable");
			}
		}


		@Override
		public Set<Integer> getRequiredUnboundOutputs() {
			// All mapped variables that are not inputs must be unbound on input
			return Sets.filter(mSQSContext.getVariables(),
			                   id -> !mSQSContext.getInputVariables().contains(id));
		}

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
												   return varStr;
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

			if (!mSQSContext.getDataset().isEmpty()) {
				builder.append(", ");
				renderDataset(mSQSContext.getDataset(), builder);
			}

			// the stored query is parsed when the call runs; its text stands for it here
			String storedText;
			try {
				storedText = mKernel.get().getStoredQueries().get(mQueryName).getQuery();
			}
			catch (QueryNotFoundException e) {
				storedText = "# not found";
			}
			builder.append(") {")
			       .append(System.lineSeparator())
			       .append(storedText)
			       .append(System.lineSeparator());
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
			final Deque<String> aEvaluating = EVALUATING.get();
			if (aEvaluating.contains(mQueryName)) {
				throw new OperatorException("Circular stored query evaluation detected: " +
						Joiner.on(" -> ")
						      .join(Iterables.concat(aEvaluating, Collections.singleton(mQueryName))));
			}
			aEvaluating.addLast(mQueryName);
			try {
				Plan plan = getStoredPlan(mKernel.get(), mSQSContext, execCxt, mQueryName);
				validate(plan);
				PlanVarInfo queryVarInfo = plan.getVarInfo();

				final Map<String, Constant> bindings = mSQSContext.getConstantBindings();

				// constants bound to stored variables are substituted into the plan; the variable stays bound to
				// the constant (a BIND), so it is projected as the stored query would bind it
				if (!bindings.isEmpty()) {
					PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create().allScopes(true).insertBind(true);
					for (Map.Entry<String, Constant> bnd : bindings.entrySet()) {
						replacer.var(queryVarInfo.getVarId(bnd.getKey()), bnd.getValue());
					}
					plan = Plan.create(replacer.replace(plan.getNode()), plan.getQueryDataset(), queryVarInfo);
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

				return evaluateRows(plan, arg, execCxt, mainToStored);
			} finally {
				// guards building the stored plan; the rows' child plans are guarded in computeNext
				aEvaluating.removeLast();
			}
		}

		/**
		 * Sized for the union of the projected variables and the argument's variables, so both the
		 * copied argument row and the stored results fit in one solution.
		 */
		private Solution getTargetSolution(final ExecutionContext execCxt, final Set<Integer> argVars) {
			// this contains a space for all the projected variables of the subquery
			// as well as all variables of the join argument
			SolutionFactory<?> factory = execCxt.getSolutionFactory().variables(Sets.union(mSQSContext.getVariables(), argVars));
			return factory.newSolution();
		}

		private Set<Integer> getMainVarsBoundToConstants() {
			// main query variables correspondingly mapped to constants in the stored query
			return mSQSContext.getConstantBindings()
			                  .keySet()
			                  .stream()
			                  .map(mSQSContext::storedQueryVarToMain)
			                  .filter(v -> v >= 0)
			                  .collect(Collectors.toSet());
		}

		private Solution getConstantInputSolution(final ExecutionContext execCxt) {
			// we allocate a solution only for main query variables correspondingly mapped to constants in the stored query
			Solution solution = execCxt.getSolutionFactory().variables(getMainVarsBoundToConstants()).newSolution();
			mSQSContext.getConstantBindings()
			           .forEach((var, constant) -> {
				           int mainVar = mSQSContext.storedQueryVarToMain(var);
				           if (mainVar >= 0) {
					           solution.set(mainVar, constant.getIndex());
				           }
			           });

			return solution;
		}

		/**
		 * Evaluates the stored query once per solution of the join argument (once, over the constants, without
		 * one): the input variables are substituted by their values from the argument, the resulting plan is
		 * optimized and executed as a child of this execution, and its results are copied, together with the
		 * argument's bindings, into the output solution. A path query's ?path is bound to its path literal in
		 * the query's dictionary, so it is copied as any value.
		 */
		private SolutionIterator<?> evaluateRows(final Plan plan, final Operator arg, final ExecutionContext execCxt, final IntUnaryOperator mainToStored) {
			final MappingDictionary mappings = execCxt.getMappings();
			final PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create()
			                                                        .allScopes(true)
			                                                        .insertBind(true);

			final Iterator<? extends Solution> joinArg = arg == null ? Iterators.singletonIterator(getConstantInputSolution(execCxt)) : arg;
			// this contains all the projected variables of the subquery
			final Solution targetSolution = getTargetSolution(execCxt, arg == null ? getMainVarsBoundToConstants() : arg.getVars());

			final CloseableIterator.AbstractCloseableIterator<Solution> aRows = new CloseableIterator.AbstractCloseableIterator<Solution>() {

				private SolutionIterator<?> mCurrent = SolutionIterator.empty();

				private Solution mArgCurrent;

				private final Solution.VariableCursor mVarCursor = new Solution.VariableCursor();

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
					// the child plans of the rows run here, so the stored query stays marked while they run
					final Deque<String> aEvaluating = EVALUATING.get();
					aEvaluating.addLast(mQueryName);
					try {
						return computeRow();
					} finally {
						aEvaluating.removeLast();
					}
				}

				private Solution computeRow() {
					// Argument rows whose child plan yields nothing are skipped, and the loop
					// moves on until some row produces a result or the argument is exhausted.
					while (!mCurrent.hasNext()) {
						// close current uncompleted operator (in case of limit, for example)
						mCurrent.close();

						// the argument is read unmarked: it may call this stored query too without any recursion
						final Deque<String> aEvaluating = EVALUATING.get();
						aEvaluating.removeLast();
						try {
							if (!joinArg.hasNext()) {
								return endOfData();
							}
							mArgCurrent = joinArg.next();
						}
						finally {
							aEvaluating.addLast(mQueryName);
						}
						Solutions.copy(targetSolution, mArgCurrent);

						// the replacer replaces the input variables by the corresponding bindings
						replacer.reset();
						for (int var : mInputs) {
							long value = mArgCurrent.get(var);
							// A value of 0 means the argument left the input unbound. The
							// variable then stays a variable in the plan.
							if (value != 0) {
								replacer.var(mainToStored.applyAsInt(var), new LazyValueConstant(value, mappings));
							}
						}

						final Plan newPlan = Plan.create(replacer.replace(plan.getNode()),
						                                 plan.getQueryDataset(),
						                                 plan.getVarInfo());
						try {
							mCurrent = execCxt.exec(newPlan);
						}
						catch (Exception e) {
							throw new QueryExecutionFailure("Stored query " + mQueryName + " failed: " + e.getMessage(), e);
						}
					}

					final Solution next = mCurrent.next();
					// copy the projected variables that the join argument left unbound
					// from the stored query result into the returned solution
					for (int var : mSQSContext.getVariables()) {
						if (mArgCurrent.get(var) == 0L) {
							int storedVar = mainToStored.applyAsInt(var);
							mVarCursor.clear();
							// a negative id (variable absent from the stored plan) writes an unbound value
							if (storedVar >= 0) {
								mVarCursor.name = storedVar;
								next.readVariable(mVarCursor);
							}
							mVarCursor.name = var;
							targetSolution.writeVariable(mVarCursor);
						}
					}
					// The same targetSolution instance is handed out for every result and
					// overwritten on the next call.
					return targetSolution;
				}
			};
			return SolutionIterator.of(aRows, SortType.UNSORTED, aRows::close);
		}

		@Override
		public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
			return new SQServiceQueryBuilder(mKernel, mSQSContext.getMainVarNames())
					.serviceTerm(serviceTerm())
					.body(body());
		}
	}

	private static final class SQServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
		private final Provider<Kernel> mKernel;
		private final IntFunction<String> mVarNames;

		SQServiceQueryBuilder(Provider<Kernel> theKernel, IntFunction<String> varNames) {
			this.mVarNames = varNames;
			this.mKernel = theKernel;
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
			// Building creates a new SQServiceQuery, which recomputes the context from the new body.
			return new SQServiceQuery(mKernel, (IRI) mServiceTerm.getValue().value(), mBody, mVarNames);
		}
	}
}
