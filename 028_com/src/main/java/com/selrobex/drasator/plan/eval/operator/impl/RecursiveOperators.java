/*
 * Builds the operators that evaluate recursive query patterns: property paths of one-or-more,
 * zero-or-one and zero-or-more steps, and path queries with start and end terminals. Each builder
 * first picks an iterator of start nodes: a constant, every node in the active graphs, or the
 * results of a sub-plan. It pairs that iterator with a way to list adjacent nodes, either a direct
 * predicate scan or a sub-plan rebuilt for each start node, and wraps both in a reachable-node
 * iterator chosen by the path's minimum and maximum length. Sub-plans become operators through the
 * execution context's translate, sometimes after the optimizer runs. For general paths the
 * sub-plan is optimized once, with marker constants for the first start and context, and later
 * calls swap those markers for each new start and context.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.util.AutoCloseOperator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.PropertyPathUtils;
import com.selrobex.drasator.query.paths.AdjacentNodeIteratorProvider;
import com.selrobex.drasator.query.paths.PathOneOrMoreIteratorImpl;
import com.selrobex.drasator.query.paths.PathStartIteratorProvider;
import com.selrobex.drasator.query.paths.PathZeroOrMoreIteratorImpl;
import com.selrobex.drasator.query.paths.PathZeroOrOneIteratorImpl;
import com.selrobex.drasator.query.paths.ReachableNodeIterator;
import com.selrobex.drasator.query.paths.StartNodeIterator;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.util.Collections;
import java.util.Map;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory methods for creating data structures required for evaluation of recursive query patterns (property paths).
 */
final class RecursiveOperators {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecursiveOperators.class);

	/**
	 * The flag controlling whether we use only the contexts where the start node appears for resolving property paths with specified contexts.
	 */
	private static final boolean ONLY_CONTEXTS_WHERE_NODE_APPEARS = false;

	/**
	 * Passed to optimize: No keeps the pipeline for the plan profile as built, while Possibly also
	 * lets the connection add its own stages.
	 */
	private enum Rewriting {
		No, Possibly
	}

	/**
	 * Picks the operator from the path's ends and shape. Two constant ends go to
	 * NoVarsPropertyPathOp. Otherwise a path that PropertyPathUtils deems simple is walked with
	 * predicate scans, and its path is later cast to a ScanNode. Any other path evaluates its
	 * sub-plan once per start node.
	 */
	static PropertyPathOperator createPropertyPathOperator(final ExecutionContext theExecutionContext, final PropertyPathPlanNode theNode,
	                                                       final QueryDataset theDataset) {
		if (theNode.getPathStart().isConstant() && theNode.getPathEnd().isConstant()) {
			return new NoVarsPropertyPathOp(theExecutionContext, theNode, theDataset);
		}

		return PropertyPathUtils.isSimple(theNode)
		       ? createSimple(theExecutionContext, theNode, theDataset)
		       : createGeneral(theExecutionContext, theNode, theDataset);
	}

	/**
	 * Builds the operator for a path query. The end predicate is built first because it can prove
	 * the query empty before any start iterator or sub-operator exists. The lazy and eager
	 * operators receive the same start iterator, end predicate, path-info map factory and FIFO
	 * queue factory, and differ only in the operator class.
	 */
	static Operator createPathOperator(final ExecutionContext theExecCxt, final PathPlanNode theNode, final PlanVarInfo theVarInfo,
	                                   final QueryDataset theQueryDataset, final SolutionSequenceProvider theSolutionSequenceProvider,
	                                   final MemoryOptions theMemoryOptions) {
		// One cached active graph is shared by the end predicate and the start iterator, so both
		// resolve the dataset the same way.
		final CachedActiveGraph aAG = CachedActiveGraph.of(theQueryDataset);
		final PathTerminal aPathEnd = theNode.getPathEnd();
		PathPlanNode.Evaluation aEval = theNode.getEvaluation();

		final PathEndPredicate aEndPredicate = getPathEndPredicate(aPathEnd, theExecCxt, aAG, theSolutionSequenceProvider, theMemoryOptions);

		// An end predicate whose constant is -3L short-circuits the whole query to an empty
		// operator; the log message ties this to an end pattern with no matches.
		if (aEndPredicate.asConstant() == -3L) {
			LOGGER.info("The path end pattern of {} has no match in the data, the query cannot produce results", PlanUtil.toString(theNode));
			return new EmptyOp(theExecCxt);
		}

		if (!theNode.isShortest()) {
			// All paths are enumerated, so eager evaluation is used
			aEval = PathPlanNode.Evaluation.eager;
		}
		else {
			// Shortest-path queries keep the strategy requested on the node and fall back to lazy
			// when none was set.
			aEval = MoreObjects.firstNonNull(aEval, PathPlanNode.Evaluation.lazy);
		}

		switch (aEval) {
			case lazy: {
				return new LazyPathOp(theExecCxt, theNode, theVarInfo, getPathStartIterator(theNode, theExecCxt, aAG), aEndPredicate, theQueryDataset, theSolutionSequenceProvider.getPathInfoMapFactory(theNode.getPath().getAllVars(),  theExecCxt.getSolutionFactory(), theMemoryOptions), theSolutionSequenceProvider.getLongFIFOQueueFactory(theMemoryOptions));
			}
			case eager: {
				return new EagerPathOp(theExecCxt, theNode, theVarInfo, getPathStartIterator(theNode, theExecCxt, aAG), aEndPredicate, theQueryDataset, theSolutionSequenceProvider.getPathInfoMapFactory(theNode.getPath().getAllVars(),  theExecCxt.getSolutionFactory(), theMemoryOptions), theSolutionSequenceProvider.getLongFIFOQueueFactory(theMemoryOptions));
			}
			default: {
				throw new IllegalArgumentException("Unexpected evaluation strategy for a path query: " + aEval);
			}
		}
	}

	/**
	 * Turns the path start terminal into start nodes. A variable start is read from the path
	 * sub-plan itself, a constant start is a single node, and a pattern start is read from the
	 * terminal's own pattern on the terminal's variable.
	 */
	private static StartNodeIterator getPathStartIterator(final PathPlanNode thePathNode, final ExecutionContext theExecCxt,
	                                                      final CachedActiveGraph theCachedActiveGraph) {
		return thePathNode.getPathStart().accept(new PathTerminalVisitor<StartNodeIterator>() {
			@Override
			public StartNodeIterator visit(final VariablePathTerminal theTerminal) {
				PlanNode aStartNode = thePathNode.getPath();
				// When the path node has more than one variable, the sub-plan is reduced to the
				// distinct values of the start variable and then re-optimized with rewriting
				// allowed, so that each start node is produced once.
				if (thePathNode.getAllVars().size() > 1) {
					PlanNode aPath = projectVariable(aStartNode, thePathNode.getPathStart().getVariable());

					aStartNode = optimize(aPath, PlanVarInfo.create(aPath, thePathNode.getPathStart().getVariable()),
					                      theExecCxt, theCachedActiveGraph, Rewriting.Possibly).getPlanNode();
				}

				// When the path has a single variable, the plan goes through unchanged; the
				// overload below still projects it and applies distinct.
				return startNodeIterator(theExecCxt, aStartNode, thePathNode.getPathStart().getVariable(), theCachedActiveGraph);
			}

			@Override
			public StartNodeIterator visit(final ConstantPathTerminal theTerminal) {
				// A constant start yields exactly one node, paired with context -3L, whereas the
				// property-path singletons below use 0L.
				return StartNodeIterator.singleton(theTerminal.getConstant().getIndex(), -3L);
			}

			@Override
			public StartNodeIterator visit(final PatternPathTerminal theTerminal) {
				// The pattern is translated without optimization and read on the terminal's
				// variable.
				return startNodeIterator(theExecCxt, theTerminal.getPattern(), theTerminal.getVariable(), theCachedActiveGraph);
			}
		});
	}

	/**
	 * Builds the test applied to each reachable node. A variable end accepts any node and a
	 * constant end accepts only that node. A pattern end is evaluated eagerly here, and the number
	 * of its matches decides how membership is checked.
	 */
	private static PathEndPredicate getPathEndPredicate(final PathTerminal theTerminal, final ExecutionContext theExecCxt,
	                                                    final CachedActiveGraph theCachedActiveGraph,
	                                                    final SolutionSequenceProvider theSolutionSequenceProvider,
	                                                    final MemoryOptions theMemoryOptions) {
		return theTerminal.accept(new PathTerminalVisitor<PathEndPredicate>() {
			@Override
			public PathEndPredicate visit(final VariablePathTerminal theTerminal) {
				// Any reachable node can bind a variable end, so no node is rejected.
				return PathEndPredicate.alwaysTrue();
			}

			@Override
			public PathEndPredicate visit(final ConstantPathTerminal theTerminal) {
				// A constant end matches only its own dictionary index.
				return PathEndPredicate.equalTo(theTerminal.getConstant().getIndex());
			}

			@Override
			public PathEndPredicate visit(final PatternPathTerminal theTerminal) {
				PlanNode aPattern = theTerminal.getPattern();
				// The pattern runs as an auxiliary operator; whether it reports itself closed
				// after the loop below decides if the in-memory filter can stand for the whole
				// pattern.
				AutoCloseOperator aOp = AutoCloseOperator.forAuxOperator(operator(theExecCxt, aPattern, theCachedActiveGraph));
				DistinctLongsFilter aFilter;
				long aThreshold;
				DistinctLongsFilterFactory aFactory;

				// If the pattern's results are sorted on the end variable alone, a heap filter
				// holds at most 1023 end nodes (see the loop). Otherwise there is no cap, and the
				// provider's own filter factory, created with threshold -1, is used.
				if (aOp.getSortType().getSingleSortKey() == theTerminal.getVariable()) {
					aThreshold = 1024; // TODO make this configurable option
					aFactory = SolutionSequenceProviders.heap(true).getDistinctLongsFilterFactory(theMemoryOptions, aThreshold);
				}
				else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Materializing path end nodes for the following pattern:\n{}", PlanUtil.toString(theTerminal.getPattern()));
					}

					aThreshold = Long.MAX_VALUE;
					aFactory = theSolutionSequenceProvider.getDistinctLongsFilterFactory(theMemoryOptions, -1);
				}

				// The filter is created before the try block, so every exit path below either
				// closes it or hands it to a predicate.
				aFilter = aFactory.create();

				try {
					int aSize = 0;
					int aEndVar = theTerminal.getVariable();
					Solution aNext = null;

					// The post-increment also counts on the test that stops the loop. With
					// threshold 1024, solutions are added while aSize is below 1023. If a 1024th
					// solution exists, aSize becomes 1024 and the loop exits without reading it.
					// With no solutions hasNext fails first and aSize stays 0; with exactly one
					// solution it ends at 1.
					while (aOp.hasNext() && aSize++ < (aThreshold-1)) {
						aNext = aOp.next();

						aFilter.add(aNext.get(aEndVar));
					}

					// No match means no path can end anywhere, so the filter is released and every
					// candidate end is rejected.
					if (aSize == 0) {
						aFilter.close();

						return PathEndPredicate.alwaysFalse();
					}
					else if (aSize == 1) {
						aFilter.close();

						return PathEndPredicate.equalTo(aNext.get(aEndVar));
					}

					// When the operator reports itself closed, the filter built so far is handed
					// to the predicate instead of being closed here.
					if (aOp.isClosed()) {
						return PathEndPredicate.fromFilter(aFilter);
					}

					// Otherwise the cap stopped the loop: the partial filter is discarded, and the
					// pattern is exposed as a table over its own variables, keyed on the end
					// variable.
					aFilter.close();

					// Need to rewind the op to iterate over it again.
					aOp.reset();

					// TODO: maybe we should keep materializing and then spill the materialized solutions to disk if the size is too large
					return PathEndPredicate.fromTable(new OpBasedSolutionTable(aOp), theExecCxt.getSolutionFactory().variables(theTerminal.getPattern().getAllVars()), theTerminal.getVariable());
				}
				catch (Exception e) {
					// On failure neither resource has been handed to a predicate yet, so both are
					// closed before rethrowing.
					aFilter.close();
					aOp.close();

					throw e;
				}
			}
		});
	}

	/**
	 * A minimum length of zero goes to the zero-or-one or zero-or-more builder. Any other minimum
	 * goes to the one-or-more builder, which never reads the maximum length.
	 */
	private static PropertyPathOperator createGeneral(final ExecutionContext theExecutionContext, final PropertyPathPlanNode theNode, final QueryDataset theDataset) {
		if (theNode.getMinLength() == 0) {
			return forGeneralZeroOrMore(theExecutionContext, theNode, theDataset);
		}

		return forGeneralPlus(theExecutionContext, theNode, theDataset);
	}

	/**
	 * Zero-length paths make each start node reach itself, so start nodes are not limited to
	 * subjects of the path pattern. They come from planner-supplied start nodes when present, from
	 * every node in the active graphs when both ends are variables, and from the constant start
	 * otherwise.
	 */
	private static PropertyPathOperator forGeneralZeroOrMore(final ExecutionContext theExecutionContext, final PropertyPathPlanNode theNode, final QueryDataset theDataset) {
		QueryTerm aStart = PlanNodes.getPathStart(theNode);
		QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		QueryTerm aContext = theNode.getContext();
		CachedActiveGraph aCachedAG = CachedActiveGraph.of(theDataset);
		PlanNode aPath = theNode.getPath();
		PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();

		StartNodeIterator aStartIterator;

		// Planner-supplied start nodes take precedence over both cases below, and are read on the
		// start term's name.
		if (aEvalInfo.getPathStartNodes() != null) {
			aStartIterator = startNodeIterator(theExecutionContext, aEvalInfo.getPathStartNodes(), aStart.getName(), aCachedAG);
		}
		else if (aStart.isVariable() && aEnd.isVariable()) {
			// With both ends open, every node in the node's active graphs is a candidate start,
			// narrowed by the node's filtered values when they are set.
			aStartIterator = allNodes(theExecutionContext, aContext, PlanUtil.getActiveGraph(theNode.getScope(), aContext, aCachedAG, theExecutionContext.getMappings()), theNode.getFilteredValues());
		}
		else {
			// A constant start without a context is one node with context 0L. With a context, the
			// same node repeats once per graph: all the active graphs, or only those containing
			// the node, depending on useAllGraphsForZeroLengthPaths.
			aStartIterator = aContext == null ? StartNodeIterator.singleton(aStart.getIndex(), 0L)
			                                  : new ConstantStartNodeIterator(theExecutionContext.getReader(), aStart.getIndex(), PlanUtil.getActiveGraph(theNode.getScope(), aContext, aCachedAG, theExecutionContext.getMappings()), aEvalInfo.useAllGraphsForZeroLengthPaths(), theExecutionContext.getCancellationPointSupplier().get());
		}

		// One neighbor provider serves every start node; it rebinds the path sub-plan for each
		// start and reads adjacent nodes from the end variable.
		PathStartIteratorProvider aPathStartIterator = new PathStartIteratorProviderImpl(aStartIterator,
		                                                                                 new GeneralAdjacentNodeIteratorProvider(theExecutionContext, aPath, theDataset, aStart, aEnd.getName(), aContext));
		ReachableNodeIterator aPathIterator;

		// A maximum of 1 means zero-or-one, a negative maximum means unbounded, and any other
		// bound is rejected.
		if (theNode.getMaxLength() == 1) {
			aPathIterator = new PathZeroOrOneIteratorImpl<>(aPathStartIterator);
		}
		else if (theNode.getMaxLength() < 0) {
			aPathIterator = new PathZeroOrMoreIteratorImpl<>(aPathStartIterator);
		}
		else {
			throw new IllegalArgumentException("Property paths with max length of " + theNode.getMaxLength() + " aren't supported");
		}

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, SortType.by(aStart.getName()), aStart, aEnd.getName(), aContext);
	}

	/**
	 * For one-or-more, a start must have at least one step, so without planner-supplied starts the
	 * start nodes are drawn from the path sub-plan itself, with a constant start or context bound
	 * into it.
	 */
	private static PropertyPathOperator forGeneralPlus(final ExecutionContext theExecutionContext, final PropertyPathPlanNode theNode, final QueryDataset theDataset) {
		QueryTerm aStart = PlanNodes.getPathStart(theNode);
		QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		QueryTerm aContext = theNode.getContext();
		PlanNode aPath = theNode.getPath();
		CachedActiveGraph aCachedAG = CachedActiveGraph.of(theDataset);
		PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
		StartNodeIterator aStartIterator;

		if (aEvalInfo.getPathStartNodes() != null) {
			aStartIterator = startNodeIterator(theExecutionContext, aEvalInfo.getPathStartNodes(), theNode.getPathStart(), aContext, aCachedAG);
		}
		else {
			// The path sub-plan doubles as the source of start nodes, so only nodes with at least
			// one matching step are tried.
			aStartIterator = startNodeIterator(theExecutionContext, aPath, aStart, aContext, aCachedAG);
		}


		PathStartIteratorProvider aPathStartIterator = new PathStartIteratorProviderImpl(aStartIterator,
		                                                                                 new GeneralAdjacentNodeIteratorProvider(theExecutionContext, aPath, theDataset, aStart, aEnd.getName(), aContext));
		ReachableNodeIterator aPathIterator = new PathOneOrMoreIteratorImpl<>(aPathStartIterator);

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, SortType.by(aStart.getName()), aStart, aEnd.getName(), aContext);
	}

	/**
	 * Derives distinct start nodes, and contexts if any, from a plan. Constant start or context
	 * terms are replaced by fresh variables bound to those constants, so the operator always
	 * exposes variables to read. For a constant start c over pattern P with no context, the plan
	 * becomes distinct(project(v, bind(v := c, P))) for a fresh v, unless P's bind has only one
	 * variable.
	 */
	private static StartNodeIterator startNodeIterator(final ExecutionContext theExecContext, final PlanNode thePathOp,
	                                                   final QueryTerm theStartVar, final QueryTerm theContext,
	                                                   final CachedActiveGraph theCachedActiveGraph) {
		// Collects the fresh-variable bindings; it stays empty when both terms are already
		// variables.
		Map<Integer, Expression> aBindMap = Maps.newHashMap();

		Variable aStartVar;
		Variable aContextVar = null;

		if (theStartVar.isConstant()) {
			aStartVar = PlanUtil.generateFreshVariable(thePathOp, null);
			aBindMap.put(aStartVar.getName(), theStartVar);
		}
		else {
			aStartVar = (Variable) theStartVar;
		}

		if (theContext != null) {
			if (theContext.isConstant()) {
				aContextVar = PlanUtil.generateFreshVariable(thePathOp, aStartVar);
				aBindMap.put(aContextVar.getName(), theContext);
			}
			else {
				aContextVar = (Variable) theContext;
			}
		}

		// A bind node is added only when some constant had to be turned into a variable.
		PlanNode aOp = !aBindMap.isEmpty()
		               ? PlanNodes.bind().bindAll(aBindMap).arg(thePathOp).build()
		               : thePathOp;

		// With a context, the (start, context) pair is kept, projected only when more than two
		// variables remain, and made distinct so each start appears once per graph.
		if (aContextVar != null) {
			if (aOp.getAllVars().size() > 2) {
				aOp = PlanNodes.projection(Projection.of(aStartVar.getName(), aContextVar.getName()), aOp);
			}

			aOp = PlanNodes.distinct(aOp);
		}
		else {
			aOp = projectVariable(aOp, aStartVar.getName());
		}

		// Copied into a final local so the logging lambda can capture it.
		final PlanNode aStartPlanNode = aOp;

		log(aOp, () -> PlanVarInfo.create(aStartPlanNode), "Plan node for path starts");

		return new OpBasedStartNodeIterator(operator(theExecContext, aStartPlanNode, theCachedActiveGraph), aStartVar.getName(), aContextVar);
	}

	/**
	 * Variant for a single variable index. An Empty plan short-circuits to an empty iterator
	 * without translating anything; any other plan is reduced to the distinct values of the
	 * variable.
	 */
	private static StartNodeIterator startNodeIterator(final ExecutionContext theExecContext, final PlanNode thePlanNode,
	                                                   final int theVar, final CachedActiveGraph theCachedActiveGraph) {
		if (thePlanNode.getType() == PlanNodeType.Empty) {
			return StartNodeIterator.empty();
		}

		return new OpBasedStartNodeIterator(operator(theExecContext, projectVariable(thePlanNode, theVar), theCachedActiveGraph), theVar);
	}

	/**
	 * Reduces a plan to the distinct values of one variable, which the plan must always bind. An
	 * outer distinct is peeled off and re-added at the end, and an existing projection is replaced
	 * rather than nested, so repeated calls do not stack wrappers. A plan with one variable skips
	 * the projection and only gets the distinct.
	 */
	private static PlanNode projectVariable(final PlanNode theNode, final int theVar) {
		assert theNode.getAssuredVars().contains(theVar);

		PlanNode aOp = theNode;

		if (aOp instanceof DistinctPlanNode) {
			aOp = ((DistinctPlanNode) aOp).getArg();
		}

		if (aOp.getAllVars().size() > 1) {
			if (aOp instanceof ProjectionPlanNode) {
				aOp = ((ProjectionPlanNode) aOp).getArg();
			}

			aOp = PlanNodes.projection(Projection.of(theVar), aOp);
		}

		return PlanNodes.distinct(aOp);
	}

	/**
	 * Same split as createGeneral, but the path is a single scan whose predicate index is walked
	 * directly.
	 */
	private static PropertyPathOperator createSimple(final ExecutionContext theExecutionContext, final PropertyPathPlanNode theNode, final QueryDataset theDataset) {
		if (theNode.getMinLength() == 0) {
			return forPredicateZeroOrMore(theExecutionContext, theNode, theDataset);
		}

		return forPredicatePlus(theExecutionContext, theNode, theDataset);
	}

	/**
	 * One-or-more over a single triple scan, with neighbors read straight from the predicate index
	 * instead of a sub-plan. The scan's own bindings decide which position acts as the path start,
	 * so aStart and aEnd can be swapped relative to the node's declared ends.
	 */
	private static PropertyPathOperator forPredicatePlus(final ExecutionContext theExecutionContext, final PropertyPathPlanNode theNode, final QueryDataset theDataset) {
		QueryTerm aStart = PlanNodes.getPathStart(theNode);
		QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		QueryTerm aContext = theNode.getContext();

		ScanNode aPath = (ScanNode) theNode.getPath();
		final PlanNode aPathStarts = theNode.getEvaluationInfo().getPathStartNodes();

		// The active graph ids are resolved once and shared by the start iterator and the
		// predicate provider.
		long[] aActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(), aContext, CachedActiveGraph.of(theDataset), theExecutionContext.getMappings());

		PathStartIteratorProvider aPathStartIterator;

		if (aPathStarts != null) {
			// Optimization for cases where we can identify some common portion of path starts.
			assert aStart.isVariable();
			assert aPathStarts.getAssuredVars().contains(aStart.getName());
			// The context term is passed on, so a variable context is read from each solution and
			// a constant one stays fixed.
			StartNodeIterator aStartNodes = new OpBasedStartNodeIterator(operator(theExecutionContext, aPathStarts, CachedActiveGraph.of(theDataset)),
			                                                             aStart.getName(), aContext);

			aPathStartIterator = new PredicatePathStartIteratorProvider<>(theExecutionContext, aPath.getPredicate().getIndex(), aStartNodes, aActiveGraph, aPath.getOrder());
		}
		else if (aPath.getSubject().isVariable() && aPath.getObject().isVariable()) {
			// With both ends open, the end the scan is sorted by becomes the path start, so the
			// start nodes drawn from this scan follow its sort; if the sort fits neither variable,
			// evaluation stops here.
			if (aPath.getSortType().isCompatible(aPath.getSubject().getName())) {
				aStart = aPath.getSubject();
				aEnd = aPath.getObject();
			}
			else if (aPath.getSortType().isCompatible(aPath.getObject().getName())) {
				aStart = aPath.getObject();
				aEnd = aPath.getSubject();
			}
			else {
				throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
			}

			// Start nodes come from the scan itself, because in one-or-more only nodes with an
			// edge can start a path.
			StartNodeIterator aStartNodes = startNodeIterator(theExecutionContext, theNode.getPath(), aStart, aContext, CachedActiveGraph.of(theDataset));

			aPathStartIterator = new PredicatePathStartIteratorProvider<>(theExecutionContext, aPath.getPredicate().getIndex(), aStartNodes, aActiveGraph, aPath.getOrder());
		}
		else if (aPath.getSubject().isConstant() && aPath.getObject().isVariable()) {
			aStart = aPath.getSubject();
			aEnd = aPath.getObject();

			// false keeps the contexts limited to graphs that contain the start node.
			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, false);
		}
		else if (aPath.getSubject().isVariable() && aPath.getObject().isConstant()) {
			aStart = aPath.getObject();
			aEnd = aPath.getSubject();

			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, false);
		}
		else {
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}

		// One-or-more uses no maximum length, so the iterator is built from the provider alone.
		ReachableNodeIterator aPathIterator = new PathOneOrMoreIteratorImpl<>(aPathStartIterator);

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, SortType.by(aStart.getName()), aStart, aEnd.getName(), aContext);
	}

	/**
	 * Zero-or-more or zero-or-one over a single scan. Unlike one-or-more, open-ended paths start
	 * from every node in the active graphs, because a node with no edges still reaches itself. If
	 * the scan's sort fits neither variable, the node's declared start and end are kept.
	 */
	private static PropertyPathOperator forPredicateZeroOrMore(final ExecutionContext theExecutionContext, final PropertyPathPlanNode theNode, final QueryDataset theDataset) {
		QueryTerm aStart = PlanNodes.getPathStart(theNode);
		QueryTerm aEnd = PlanNodes.getPathEnd(theNode);
		QueryTerm aContext = theNode.getContext();

		ScanNode aPath = (ScanNode) theNode.getPath();
		long[] aActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(), aContext, CachedActiveGraph.of(theDataset), theExecutionContext.getMappings());

		PathStartIteratorProvider aPathStartIterator;

		if (aPath.getSubject().isVariable() && aPath.getObject().isVariable()) {
			if (aPath.getSortType().isCompatible(aPath.getSubject().getName())) {
				aStart = aPath.getSubject();
				aEnd = aPath.getObject();
			}
			else if (aPath.getSortType().isCompatible(aPath.getObject().getName())) {
				aStart = aPath.getObject();
				aEnd = aPath.getSubject();
			}

			// All nodes are started from, filtered by the node's filtered values when they are
			// present.
			StartNodeIterator aStartNodes = allNodes(theExecutionContext, aContext, aActiveGraph, theNode.getFilteredValues());

			aPathStartIterator = new PredicatePathStartIteratorProvider<>(theExecutionContext, aPath.getPredicate().getIndex(), aStartNodes, aActiveGraph, aPath.getOrder());
		}
		else if (aPath.getSubject().isConstant() && aPath.getObject().isVariable()) {
			aStart = aPath.getSubject();
			aEnd = aPath.getObject();

			// Here the evaluation info decides whether the constant start is paired with every
			// graph or only with graphs that contain it.
			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, theNode.getEvaluationInfo().useAllGraphsForZeroLengthPaths());
		}
		else if (aPath.getSubject().isVariable() && aPath.getObject().isConstant()) {
			aStart = aPath.getObject();
			aEnd = aPath.getSubject();

			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, theNode.getEvaluationInfo().useAllGraphsForZeroLengthPaths());
		}
		else {
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}

		ReachableNodeIterator aPathIterator;

		if (theNode.getMaxLength() == 1) {
			aPathIterator = new PathZeroOrOneIteratorImpl<>(aPathStartIterator);
		}
		else if (theNode.getMaxLength() < 0) {
			aPathIterator = new PathZeroOrMoreIteratorImpl<>(aPathStartIterator);
		}
		else {
			throw new IllegalArgumentException("Property paths with max length of " + theNode.getMaxLength() + " aren't supported");
		}

		return new PropertyPathOpImpl(theExecutionContext, aPathIterator, SortType.by(aStart.getName()), aStart, aEnd.getName(), aContext);
	}

	/**
	 * Builds a provider rooted at one constant node: one start with context 0L when there is no
	 * context, otherwise one start per context as chosen by theAllContexts.
	 */
	private static PathStartIteratorProvider constant(final ExecutionContext theExecutionContext, final Constant theStart,
	                                           final QueryTerm theContext, final ScanNode theScan, final long[] theActiveGraph, final boolean theAllContexts) {
		StartNodeIterator aStarts = theContext == null
		                            ? StartNodeIterator.singleton(theStart.getIndex(), 0L)
		                            : new ConstantStartNodeIterator(theExecutionContext.getReader(), theStart.getIndex(), theActiveGraph, theAllContexts, theExecutionContext.getCancellationPointSupplier().get());

		// Adjacent nodes come from the scan's predicate index and order within the given graphs.
		return new PredicatePathStartIteratorProvider<>(theExecutionContext, theScan.getPredicate().getIndex(), aStarts, theActiveGraph, theScan.getOrder());
	}

	/**
	 * Lists every node in the given graphs as a start node, optionally limited by an IRI filter
	 * built from the filtered values.
	 */
	private static StartNodeIterator allNodes(final ExecutionContext theExecContext, final QueryTerm theContext, final long[] theActiveGraph,
	                                          final LongSet theFilteredStarNodes) {
		LongPredicate aFilter = theFilteredStarNodes == null
		                        ? null
		                        : IndexUtils.getIRIFilter(theExecContext.getMappings(), theFilteredStarNodes);

		SkippingIterator<UnaryCount> aNodesInContexts = IndexUtils.nodes(theExecContext.getReader(), theActiveGraph, aFilter,
		                                                                 theContext, theExecContext.getCancellationPointSupplier().get());

		// Each UnaryCount yields its X value, and a target node is wrapped as a UnaryCount with
		// count 0. The last argument is true only when a context term exists.
		return StartNodeIterator.fromElements(aNodesInContexts, UnaryCount::getX, n -> UnaryCounts.create(n, 0L), theContext != null);
	}

	/**
	 * Runs the optimization pipeline for the plan's profile on a new Plan built over the sub-plan.
	 * The connection may add its stages only when rewriting is allowed. The context is copied for
	 * that plan.
	 */
	private static OptimizationResult optimize(PlanNode thePathNode, PlanVarInfo thePlanVarInfo, ExecutionContext theExecContext,
	                                           CachedActiveGraph theActiveGraph, final Rewriting theRewrite) {
		Plan aPlan = Plan.create(thePathNode, theActiveGraph.getQueryDataset(), thePlanVarInfo);
		PlanProfile aProfile = PlanProfileChecker.getPlanProfile(thePathNode, theExecContext.getConnection());
		OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline.forProfile(aProfile);

		if (theRewrite != Rewriting.No) {
			theExecContext.getConnection().optimize(aBuilder);
		}

		return aBuilder.build().execute(aPlan, OptimizationContext.create(theExecContext.copyFor(aPlan)));
	}

	static Operator operator(ExecutionContext theExecContext, PlanNode theNode, CachedActiveGraph theActiveGraph) {
		// The sub-plan is translated exactly as given; callers that need optimization call
		// optimize first.
		Plan aPlan = Plan.create(theNode, theActiveGraph.getQueryDataset());

		return theExecContext.translate(aPlan);
	}

	/**
	 * The var-info supplier and the explain rendering run only when debug logging is on.
	 */
	private static void log(final PlanNode theNode, final Supplier<PlanVarInfo> theInfo, final String thePrefix) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(thePrefix + "\n{}", new ExplainRenderer().render(theNode, theInfo.get()));
		}
	}

	// TODO This class is a possibly premature optimization.  It would be simpler if it reruns the optimizer on each iteration.
	private static class GeneralAdjacentNodeIteratorProvider implements AdjacentNodeIteratorProvider {
		/**
		 * mNeighborsNode and mNeighborsVarInfo are filled on the first call and reused afterwards.
		 * mFirstStart and mFirstContext hold the values the markers were built with, which later
		 * calls replace.
		 */
		private final ExecutionContext mExecContext;
		private final PlanNode mPath;
		private PlanNode mNeighborsNode;
		private PlanVarInfo mNeighborsVarInfo;
		private final QueryTerm mStartVar;
		private final int mEndVar;
		private final QueryTerm mContext;
		private final CachedActiveGraph mActiveGraph;
		private long mFirstStart;
		private long mFirstContext;

		GeneralAdjacentNodeIteratorProvider(final ExecutionContext theExecContext, final PlanNode thePath, final QueryDataset theDataset,
		                                    final QueryTerm theStartVar, final int theEndVar, final QueryTerm theContext) {
			mExecContext = theExecContext;
			mPath = thePath;
			mStartVar = theStartVar;
			mEndVar = theEndVar;
			mContext = theContext;
			mActiveGraph = CachedActiveGraph.of(theDataset);
		}

		/**
		 * Returns the nodes one step from theStart in graph theContext. The first call marks the
		 * start, and a concrete context, as marker constants, collapses scopes, replaces the terms
		 * and optimizes without extra rewriting. Later calls only swap the first call's marker
		 * values for the new ones and skip the optimizer. Each call translates the resulting plan
		 * afresh and reads it on the end variable.
		 */
		@Override
		public CloseableLongIterator getIteratorOverAdjacentNodes(final long theStart, final long theContext) {
			mExecContext.throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);

			PlanNode aNextNeighborsNode;

			if (mNeighborsNode == null) {
				// The first time
				log(mPath, () -> PlanVarInfo.create(mPath), "Original path");

				// insertBind(false) makes the replacer substitute terms in place instead of adding
				// bind nodes.
				PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false);

				mFirstStart = theStart;
				mFirstContext = theContext;

				// The start becomes a marker constant so that PathConstantReplacer can later find
				// it by index and swap it.
				aReplacer.term(mStartVar, new MarkerConstant(mStartVar.getName(), theStart, mExecContext.getMappings()));

				// A variable context is fixed only for a concrete graph; a wildcard context leaves
				// the variable open.
				if (mContext != null && mContext.isVariable() && !(ID.isWildcard(theContext))) {
					aReplacer.term(mContext, new PathConstantReplacer.MarkerContextConstant(theContext, mExecContext.getMappings()));
				}

				// Scopes are collapsed before replacement, so the marker reaches terms inside
				// them.
				mNeighborsNode = aReplacer.replace(ScopeCollapse.collapseLogical(mPath));
				mNeighborsVarInfo = PlanVarInfo.create(mNeighborsNode, mEndVar);
				// TODO do some sort of elimination optimization here? Whatever we do, this is called for every neighbor,
				// so could be expensive.
				OptimizationResult aOptimizationResult = optimize(mNeighborsNode, mNeighborsVarInfo, mExecContext, mActiveGraph, Rewriting.No);
				// The optimized plan is both cached and used for this call, and its var info
				// replaces the one built above.
				aNextNeighborsNode = mNeighborsNode = aOptimizationResult.getPlanNode();
				mNeighborsVarInfo = aOptimizationResult.getVarInfo();
				// The end variable is read from every result, so any non-empty plan must bind it.
				assert mNeighborsNode.getType() == PlanNodeType.Empty || mNeighborsNode.getAssuredVars().contains(mEndVar) : "path node must always bind the end variable";
			}
			else {
				// The subsequent times
				aNextNeighborsNode = TransformingPlanNodeVisitor.transform(mNeighborsNode,
				                                                           new PathConstantReplacer(mFirstStart, theStart, mFirstContext, theContext, mExecContext.getMappings()));
			}

			log(mNeighborsNode, () -> mNeighborsVarInfo, "Optimized node for neighbors");

			// Checked again because building or transforming the plan above may take a while.
			mExecContext.throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);

			// Each call hands back a new operator, which the returned iterator closes.
			return new OpBasedIterator(mExecContext.translate(Plan.create(aNextNeighborsNode, mActiveGraph.getQueryDataset(), mNeighborsVarInfo)), mEndVar);
		}
	}

	/**
	 * Emits the same start node once per context and exposes that context through
	 * getCurrentContext. Before iteration and after the end, the context reads -3L. Skipping is
	 * not supported here: computeSkipTo ends the iteration.
	 */
	private static class ConstantStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {
		private long mCurrentContext = -3L;
		private final long mStart;
		private final SkippingLongIterator mContexts;

		ConstantStartNodeIterator(final IndexReader theReader, final long theStart, final long[] theNamedGraphs, final boolean theAllContexts, final CancellationPoint theCancellationPoint) {
			mStart = theStart;
			// theAllContexts takes every given graph; otherwise only graphs containing the start
			// node are listed, searched with the cancellation point.
			mContexts = theAllContexts ? IndexUtils.getContexts(theReader, theNamedGraphs) : IndexUtils.contextsForNode(theReader, theStart, theNamedGraphs, theCancellationPoint);
		}

		@Override
		public long getCurrentContext() {
			return mCurrentContext;
		}

		@Override
		public long computeSkipTo(long theValue) {
			return endOfData();
		}

		@Override
		protected long computeNext() {
			// Each new context yields the start node again, so n contexts produce n copies of it.
			if (mContexts.hasNext()) {
				mCurrentContext = mContexts.next();

				return mStart;
			}
			else {
				mCurrentContext = -3L;
				return endOfData();
			}
		}

		@Override
		protected void performReset() {
			// Reset rewinds the context list as well, so iteration starts again from the first
			// graph.
			mCurrentContext = -3L;
			mContexts.reset();
		}

		@Override
		public void close() {
			// Closing releases only the context iterator; the start node itself holds nothing.
			mContexts.close();
		}
	}

	/**
	 * Reads start nodes from an operator's solutions on one variable. A variable context is read
	 * from each solution, a constant context stays fixed, and no context reads 0L. skipTo reuses
	 * one single-variable solution as its target, so no solution is allocated per skip.
	 */
	static class OpBasedStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {
		private final Operator mOperator;
		private final int mVar;
		private final QueryTerm mContext;
		long mCurrentContext;
		private final Solution mSkipTarget;
		private Solution mCurrentSolution;

		OpBasedStartNodeIterator(final Operator theOperator, final int theVar) {
			this(theOperator, theVar, null);
		}

		OpBasedStartNodeIterator(final Operator theOperator, final int theVar, final QueryTerm theContext) {
			mOperator = theOperator;
			mVar = theVar;
			mContext = theContext;
			// The same initial context is restored by performReset.
			mCurrentContext = mContext == null || !mContext.isConstant() ? 0L : mContext.getIndex();
			mSkipTarget = theOperator.getExecutionContext().getSolutionFactory().variables(Collections.singleton(mVar)).newSolution();
		}

		@Override
		public void close() {
			mOperator.close();
		}

		@Override
		public long computeSkipTo(final long theValue) {
			// Only the start variable is set on the target, so the skip is driven by that value
			// alone.
			mSkipTarget.set(mVar, theValue);

			mCurrentSolution = mOperator.skipTo(mSkipTarget);

			if (mCurrentSolution != null) {
				if (mContext != null && mContext.isVariable()) {
					mCurrentContext = mCurrentSolution.get(mContext.getName());
				}

				return mCurrentSolution.get(mVar);
			}

			return endOfData();
		}

		@Override
		protected long computeNext() {
			// The context is updated together with the node, so getCurrentContext always matches
			// the last node returned.
			if (mOperator.hasNext()) {
				mCurrentSolution = mOperator.next();

				if (mContext != null && mContext.isVariable()) {
					mCurrentContext = mCurrentSolution.get(mContext.getName());
				}

				return mCurrentSolution.get(mVar);
			}

			return endOfData();
		}

		@Override
		protected void performReset() {
			mOperator.reset();
			mCurrentContext = mContext == null || !mContext.isConstant() ? 0L : mContext.getIndex();
		}

		@Override
		public long getCurrentContext() {
			return mCurrentContext;
		}
	}

	/**
	 * Adapts an operator to a long iterator over one variable for adjacent nodes; closing the
	 * iterator closes the operator.
	 */
	private static class OpBasedIterator extends AbstractLongIterator implements Closeable {
		final Operator mOperator;

		final int mVar;

		OpBasedIterator(final Operator theOperator, final int theVar) {
			mOperator = theOperator;
			mVar = theVar;
		}

		@Override
		public void close() {
			mOperator.close();
		}

		@Override
		protected long computeNext() {
			if (mOperator.hasNext()) {
				Solution aNext = mOperator.next();

				return aNext.get(mVar);
			}

			return endOfData();
		}

		@Override
		protected void performReset() {
			mOperator.reset();
		}
	}

	/**
	 * Combines a start-node iterator with a neighbor provider. Iteration, skipping, reset and the
	 * current context go to the start nodes, and adjacency goes to the provider. Closing closes
	 * only the start nodes.
	 */
	private static class PathStartIteratorProviderImpl extends AbstractSkippingLongIterator implements PathStartIteratorProvider {

		private final AdjacentNodeIteratorProvider mNeighborsProvider;
		private final StartNodeIterator mStartNodes;

		PathStartIteratorProviderImpl(final StartNodeIterator theStartNodeProvider, final AdjacentNodeIteratorProvider theNeighborsProvider) {
			mNeighborsProvider = theNeighborsProvider;
			mStartNodes = theStartNodeProvider;
		}

		@Override
		protected void performReset() {
			mStartNodes.reset();
		}

		@Override
		public long computeSkipTo(final long theTarget) throws OperatorException {
			return mStartNodes.skipTo(theTarget);
		}

		@Override
		protected long computeNext() {
			// Delegating through hasNext and next keeps the wrapped iterator's own state in step
			// with this one.
			return mStartNodes.hasNext() ? mStartNodes.next() : endOfData();
		}

		@Override
		public CloseableLongIterator getIteratorOverAdjacentNodes(final long theStart, final long theContext) {
			// Adjacency ignores where the start iterator stands and uses only the arguments.
			return mNeighborsProvider.getIteratorOverAdjacentNodes(theStart, theContext);
		}

		@Override
		public void close() throws OperatorException {
			mStartNodes.close();
		}

		@Override
		public long getCurrentContext() {
			return mStartNodes.getCurrentContext();
		}
	}

	/**
	 * Visitor which replaces constants matching the original start node with constants matching the new start node.
	 */
	final static class PathConstantReplacer extends TransformingPlanNodeVisitor {
		/**
		 * The old and new values for the start and the context. The three-argument constructor
		 * sets both context values to -3L, and equal context values disable context replacement.
		 */
		private final long mOldStart;
		private final long mNewStart;
		private final long mOldContext;
		private final long mNewContext;
		private final MappingDictionary mDictionary;
		private final ExpressionReplacer mExprReplacer;

		PathConstantReplacer(final long theOldStart, final long theNewStart, final MappingDictionary theDictionary) {
			this(theOldStart, theNewStart, -3L, -3L, theDictionary);
		}

		PathConstantReplacer(final long theOldStart, final long theNewStart, final long theOldContext, final long theNewContext, final MappingDictionary theDictionary) {
			mOldStart = theOldStart;
			mNewStart = theNewStart;
			mOldContext = theOldContext;
			mNewContext = theNewContext;
			mDictionary = theDictionary;
			mExprReplacer = new ExpressionReplacer();
		}

		/**
		 * Filter expressions are copied before markers in them are replaced, because the replacer
		 * edits through parent references; without the copy the cached plan would lose the first
		 * start's markers that later calls look for.
		 */
		@Override
		protected PlanNode transform(FilterPlanNode theNode) {
			// The argument is transformed recursively, so markers at any depth below the filter
			// are reached.
			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .constraint(Expressions.apply((Expression) theNode.getConstraint().copy(), mExprReplacer))
			              .build();
		}

		@Override
		protected PlanNode transform(BindPlanNode theNode) {
			// Each binding expression is copied and rewritten the same way, and the keys are kept.
			ImmutableMap.Builder<Integer, Expression> aNewBindingsBuilder = ImmutableMap.builder();

			theNode.getBindings().forEach((k, v) -> aNewBindingsBuilder.put(k, Expressions.apply((Expression) v.copy(), mExprReplacer)));

			return theNode.toBuilder()
			              .arg(transform(theNode.getArg(), this))
			              .bindAll(aNewBindingsBuilder.build())
			              .build();
		}

		/**
		 * Each position goes through replace, and the sort type is carried over explicitly.
		 */
		@Override
		protected PlanNode transform(ScanNode theNode) {
			// TODO special handling of replacement in the path expressions
			SortType sortType = theNode.getSortType();

			return theNode.toBuilder()
			              .subject(replace(theNode.getSubject()))
			              .predicate(replace(theNode.getPredicate()))
			              .object(replace(theNode.getObject()))
			              .context(theNode.getContext() == null ? null : replace(theNode.getContext()))
			              .sortType(sortType)
			              .build();
		}

		/**
		 * A null context passes through replace unchanged, since the instanceof test fails.
		 */
		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			// TODO special handling of replacement in the path expressions
			return theNode.toBuilder()
			              .path(transform(theNode.getPath(), this))
			              .pathStart(replace(theNode.getPathStart()))
			              .pathEnd(replace(theNode.getPathEnd()))
			              .context(replace(theNode.getContext()))
			              .build();
		}

		/**
		 * Lists.transform gives a lazy view, so replace runs whenever the builder reads the terms.
		 */
		@Override
		protected PlanNode transform(ReasoningPlanNode theNode) {
			ReasoningNodeBuilder aBuilder = theNode.toBuilder();

			unaryVisit(theNode, aBuilder);

			return aBuilder.terms(Lists.transform(theNode.getTerms(), this::replace)).build();
		}

		/**
		 * Only MarkerConstant instances are replaced, matched by index. The old start becomes a
		 * marker for the new start, and the old context becomes a context marker only when the
		 * context changes. The start is checked first, so an index equal to both is treated as the
		 * start. For example, with first start 7 and new start 9, marker 7 becomes marker 9, while
		 * a plain Constant 7 is left as it is.
		 */
		private QueryTerm replace(final QueryTerm theTerm) {
			if (theTerm instanceof MarkerConstant && theTerm.getIndex() == mOldStart) {
				return new MarkerConstant(-1, mNewStart, mDictionary);
			}
			else if (mNewContext != mOldContext && theTerm instanceof MarkerConstant && theTerm.getIndex() == mOldContext) {
				return new MarkerContextConstant(mNewContext, mDictionary);
			}
			else {
				return theTerm;
			}
		}

		/**
		 * Applies the same marker rules inside expressions, swapping the constant in its parent.
		 */
		private final class ExpressionReplacer extends ParentAwareExpressionVisitor {

			@Override
			public void visit(Constant theConstant) {
				if (theConstant instanceof MarkerConstant && theConstant.getIndex() == mOldStart) {
					getParent().replaceArg(theConstant, new MarkerConstant(-1, mNewStart, mDictionary));
				}
				else if (mNewContext != mOldContext && theConstant instanceof MarkerConstant && theConstant.getIndex() == mOldContext) {
					getParent().replaceArg(theConstant, new MarkerContextConstant(mNewContext, mDictionary));
				}
			}
		}
		/**
		 * A context marker whose value is Contexts.DEFAULT for index -1 and Contexts.ALL for index
		 * -2; any other index falls back to MarkerConstant's value.
		 */
		static class MarkerContextConstant extends MarkerConstant {
			final ValueOrError DEFAULT = ValueOrError.General.of(Contexts.DEFAULT);
			final ValueOrError ALL = ValueOrError.General.of(Contexts.ALL);

			MarkerContextConstant(final long theIndex, final MappingDictionary theDictionary) {
				super(-1, theIndex, theDictionary);
			}

			@Override
			public ValueOrError getValue() {
				// The index is cast to int, and only the two negative cases get special values.
				switch ((int) getIndex()) {
					case -1:
						return DEFAULT;
					case -2:
						return ALL;
					default:
						return super.getValue();
				}
			}

			/**
			 * copy returns this same instance, so copied expressions share the marker.
			 */
			@Override
			public Constant copy() {
				return this;
			}
		}
	}
}
