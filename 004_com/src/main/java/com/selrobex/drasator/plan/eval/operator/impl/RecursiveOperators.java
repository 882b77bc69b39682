/*
 * Builds execution operators for plan nodes that walk variable-length property paths, and for path
 * queries. createPropertyPathOperator sends nodes with two constant ends to NoVarsPropertyPathOp.
 * Other nodes go to a simple builder, which chains over a single scan's predicate, or to a general
 * builder, which re-plans the path sub-plan for each start node; each builder has a zero-or-more
 * and a one-or-more form. Start nodes come from StartNodeIterator implementations, most of them
 * fed by sub-plans that the execution context translates into operators. Neighbors in the general
 * case come from GeneralAdjacentNodeIteratorProvider, which optimizes the path once for its first
 * start node and then rewrites that plan's marker constants with PathConstantReplacer for every
 * later start. createPathOperator separately builds lazy or eager path operators from a start
 * iterator and an end predicate.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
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
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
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
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.PropertyPathUtils;
import com.selrobex.drasator.query.paths.AdjacentNodeIteratorProvider;
import com.selrobex.drasator.query.paths.PathStartIteratorProvider;
import com.selrobex.drasator.query.paths.PredicatePlusChainIteratorImpl;
import com.selrobex.drasator.query.paths.PredicateStarChainIteratorImpl;
import com.selrobex.drasator.query.paths.ReachableNodeIterator;
import com.selrobex.drasator.query.paths.StartNodeIterator;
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
 * <p>Methods related to operators which build their execution from scratch, ie. they are single node plans which
 * include variable length property paths</p>
 */
final class RecursiveOperators {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecursiveOperators.class);

	private static final boolean ONLY_CONTEXTS_WHERE_NODE_APPEARS = false;

	/**
	 * Entry point for property path nodes. A node whose ends are both constant needs no choice of
	 * walking direction, so it gets NoVarsPropertyPathOp. For every other node,
	 * PropertyPathUtils.isSimple decides between scan-based predicate chaining and the general
	 * per-start re-planning.
	 */
	static PropertyPathOperator createPropertyPathOperator(ExecutionContext theExecutionContext,
	                                                       PropertyPathPlanNode theNode,
	                                                       QueryDataset theDataset) {
		if (theNode.getPathStart().isConstant() && theNode.getPathEnd().isConstant()) {
			return new NoVarsPropertyPathOp(theExecutionContext, theNode, theDataset);
		}

		return PropertyPathUtils.isSimple(theNode)
			? createSimple(theExecutionContext, theNode, theDataset)
			: createGeneral(theExecutionContext, theNode, theDataset);
	}

	/**
	 * Given a path plan node, construct an operator capable of executing that node.
	 *
	 * @return the operator for the given path node
	 */
	static Operator createPathOperator(ExecutionContext theExecCxt,
	                                   PathPlanNode theNode,
	                                   QueryDataset theQueryDataset,
	                                   SolutionSequenceProvider theSolutionSequenceProvider,
	                                   MemoryOptions theMemoryOptions) {

		// One CachedActiveGraph is made here and shared by the start-iterator and end-predicate
		// builders below, so both resolve graphs from the same query dataset.
		final CachedActiveGraph aAG = CachedActiveGraph.of(theQueryDataset);

		final PathTerminal aPathStart = theNode.getPathStart();
		final PathTerminal aPathEnd = theNode.getPathEnd();

		PathPlanNode.Evaluation aEval = theNode.getEvaluation();
		LOGGER.trace("Evaluating a path operator: {}, evaluation strategy: {}", theNode, aEval == null ? "default" : aEval);

		// if the strategy is null, use a default
		if (aEval == null) {
			// With no explicit strategy, shortest-path nodes are evaluated lazily and all others
			// eagerly. For example, a node with isShortest() true and a null evaluation gets lazy.
			aEval = theNode.isShortest()? PathPlanNode.Evaluation.lazy : PathPlanNode.Evaluation.eager;
		}

		switch (aEval) {
			case lazy: {
				// The lazy operator gets the same inputs as the eager one except the node's limit.
				// Start and end are passed as variable expressions even when the terminal is a
				// constant or a pattern, because the constant or pattern is already applied
				// through the start iterator and the end predicate.
				return new LazyPathOp(theExecCxt,
				                      theNode.getPath(),
				                      theNode.getPathVariable(),
				                      Expressions.variable(aPathStart.getVariable()),
				                      Expressions.variable(aPathEnd.getVariable()),
				                      theNode.isShortest(),
				                      theNode.isCyclic(),
				                      getPathStartIterator(theNode, theExecCxt, aAG),
				                      getPathEndPredicate(aPathEnd, theExecCxt, aAG, theSolutionSequenceProvider, theMemoryOptions),
				                      theNode.getMaxLength(),
				                      theQueryDataset,
				                      theSolutionSequenceProvider.getPathInfoMapFactory(theNode.getPath().getAllVars(), theExecCxt.getSolutionFactory(), theMemoryOptions),
				                      theSolutionSequenceProvider.getLongFIFOQueueFactory(theMemoryOptions));
			}
			case eager: {
				// The eager operator also receives theNode.getLimit(), which the lazy form does
				// not take.
				return new EagerPathOp(theExecCxt,
				                       theNode.getPath(),
				                       theNode.getPathVariable(),
				                       Expressions.variable(aPathStart.getVariable()),
				                       Expressions.variable(aPathEnd.getVariable()),
				                       theNode.isShortest(),
				                       theNode.isCyclic(),
				                       getPathStartIterator(theNode, theExecCxt, aAG),
				                       getPathEndPredicate(aPathEnd, theExecCxt, aAG, theSolutionSequenceProvider, theMemoryOptions),
				                       theNode.getMaxLength(),
				                       theNode.getLimit(),
				                       theQueryDataset,
				                       theSolutionSequenceProvider.getPathInfoMapFactory(theNode.getPath().getAllVars(), theExecCxt.getSolutionFactory(), theMemoryOptions),
				                       theSolutionSequenceProvider.getLongFIFOQueueFactory(theMemoryOptions));
			}
			// Only lazy and eager are handled; any other evaluation value is rejected here.
			default:
				throw new IllegalArgumentException("Unexpected evaluation strategy for a path query: " + aEval);
		}
	}

	/**
	 * Chooses the source of path start nodes according to the kind of start terminal: a variable,
	 * a constant or a pattern.
	 */
	private static StartNodeIterator getPathStartIterator(PathPlanNode thePathNode,
	                                                      ExecutionContext theExecCxt,
	                                                      CachedActiveGraph theCachedActiveGraph) {

		return thePathNode.getPathStart().accept(new PathTerminalVisitor<StartNodeIterator>() {
			@Override
			public StartNodeIterator visit(VariablePathTerminal theTerminal) {
				PlanNode aStartNode = thePathNode.getPath();
				// When the path binds more than one variable, the path is cut down to distinct
				// start values and re-optimized with only the start variable visible, so the start
				// iterator does not carry extra columns.
				if (thePathNode.getAllVars().size() > 1) {
					// make sure we don't return too many variables
					PlanNode aPath = projectVariable(aStartNode, thePathNode.getPathStart()
						.getVariable());
					aStartNode = optimize(aPath,
					                      PlanVarInfo.create(aPath, thePathNode.getPathStart()
					                                                           .getVariable()),
					                      theExecCxt,
					                      theCachedActiveGraph).getPlanNode();
				}
				return startNodeIterator(theExecCxt,
				                         aStartNode,
				                         thePathNode.getPathStart()
				                                    .getVariable(),
				                         theCachedActiveGraph);
			}

			@Override
			public StartNodeIterator visit(ConstantPathTerminal theTerminal) {
				// A constant start yields exactly its own index once, paired with the fixed
				// context value -3.
				return StartNodeIterator.singleton(theTerminal.getConstant()
				                                              .getIndex(),
				                                   -3);
			}

			@Override
			public StartNodeIterator visit(PatternPathTerminal theTerminal) {
				// For a pattern terminal, the start nodes are the distinct values of the
				// terminal's variable in its pattern, after the pattern is projected onto that
				// variable.
				return startNodeIterator(theExecCxt,
				                         theTerminal.getPattern(),
				                         theTerminal.getVariable(),
				                         theCachedActiveGraph);
			}
		});
	}

	/**
	 * Builds the test that decides whether a reached node may end a path, according to the kind of
	 * end terminal.
	 */
	private static PathEndPredicate getPathEndPredicate(PathTerminal theTerminal,
	                                                                  ExecutionContext theExecCxt,
	                                                                  CachedActiveGraph theCachedActiveGraph,
	                                                                  SolutionSequenceProvider theSolutionSequenceProvider,
	                                                                  MemoryOptions theMemoryOptions) {

		return theTerminal.accept(new PathTerminalVisitor<PathEndPredicate>() {
			@Override
			public PathEndPredicate visit(VariablePathTerminal theTerminal) {
				// A variable end accepts every reached node.
				return PathEndPredicate.alwaysTrue();
			}

			@Override
			public PathEndPredicate visit(ConstantPathTerminal theTerminal) {
				// A constant end accepts only a node whose index equals the constant's index.
				return PathEndPredicate.equalTo(theTerminal.getConstant().getIndex());
			}

			@Override
			public PathEndPredicate visit(PatternPathTerminal theTerminal) {
				final PlanNode aPattern = theTerminal.getPattern();

				// A pattern end is evaluated fully here, when the operator is built, and not for
				// each path.
				Operator aOp = operator(theExecCxt, aPattern, theCachedActiveGraph);

				final SolutionTable aTable;
				//handle the trivial case where the path end pattern is already properly sorted
				if (aOp.getSortType().getSingleSortKey() == theTerminal.getVariable()) {
					aTable = new OpBasedSolutionTable(aOp);
				} else {
					SolutionTable.SolutionTableBuilderFactory aFactory = theSolutionSequenceProvider.getTableFactory(new int[]{theTerminal.getVariable()}, aPattern.getAllVars(), theExecCxt.getSolutionFactory(), theMemoryOptions);
					// try-with-resources closes the builder. The inner finally closes the pattern
					// operator even when adding a solution fails, and it does so before build()
					// runs.
					try (SolutionTable.SolutionTableBuilder aBuilder = aFactory.get()) {
						try {
							aOp.forEachRemaining(aBuilder::add);
						} finally {
							aOp.close();
						}
						aTable = aBuilder.build();
					}
				}

				// The predicate looks up reached nodes in the table, using the terminal variable
				// within the pattern's full variable set.
				return PathEndPredicate.fromTable(aTable, theExecCxt.getSolutionFactory().variables(aPattern.getAllVars()), theTerminal.getVariable());
			}
		});
	}

	/**
	 * A minimum length of 0 selects the zero-or-more form; any other minimum selects the
	 * one-or-more form.
	 */
	private static PropertyPathOperator createGeneral(final ExecutionContext theExecutionContext,
													  final PropertyPathPlanNode theNode,
													  final QueryDataset theDataset) {
		if (theNode.getMinLength() == 0) {
			return forGeneralStar(theExecutionContext, theNode, theDataset);
		}
		else {
			return forGeneralPlus(theExecutionContext, theNode, theDataset);
		}
	}

	// this handles when one of the endpoints is unbound, using the way the pattern is sorted to
	// determine which endpoint to bind
	private static PropertyPathOperator forGeneralStar(final ExecutionContext theExecutionContext,
													   final PropertyPathPlanNode theNode,
													   final QueryDataset theDataset) {

		// aStart and aEnd may be swapped below. The swapped pair is then used consistently for the
		// neighbor provider, the output sort and the operator's start and end.
		QueryTerm aStart = theNode.getPathStart();
		QueryTerm aEnd = theNode.getPathEnd();
		QueryTerm aContext = theNode.getContext();
		CachedActiveGraph aCachedAG = CachedActiveGraph.of(theDataset);

		PlanNode aPath = theNode.getPath();

		final StartNodeIterator aStartIterator;
		PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
		// Start nodes precomputed by the planner take precedence. They are read for the node's
		// original start variable, even if the swap below would have chosen the end.
		if (aEvalInfo.getPathStartNodes() != null) {
			aStartIterator = startNodeIterator(theExecutionContext, aEvalInfo.getPathStartNodes(), theNode.getPathStart().getName(), aCachedAG);
		}
		else if (aStart.isVariable() && aEnd.isVariable()) {
			// determine if we need to do the traversal "backwards" from the end
			if (aPath.getSortType().isCompatible(aEnd.getName())) {
				aStart = theNode.getPathEnd();
				aEnd = theNode.getPathStart();
			}

			// in the case both nodes are free, we have to start with all possible nodes, which we can get by scanning over all data,
			// restricted to the node's filtered values if there are any
			aStartIterator = allNodes(theExecutionContext,
			                          aContext,
			                          PlanUtil.getActiveGraph(theNode.getScope(),
			                                                  aContext,
			                                                  aCachedAG,
			                                                  theExecutionContext.getMappings()),
			                          theNode.getFilteredValues());
		}
		else {
			// if we fall here, then one end is bound; make it the start node regardless of the sort order
			if (aStart.isVariable() && aEnd.isConstant()) {
				aStart = theNode.getPathEnd();
				aEnd = theNode.getPathStart();
			}

			// Without a context, the constant is the single start with context 0. With a context,
			// ConstantStartNodeIterator repeats the constant once for each context: every graph of
			// the active graph when useAllGraphsForZeroLengthPaths is set, otherwise only the
			// graphs where the node occurs.
			aStartIterator = aContext == null
			                 ? StartNodeIterator.singleton(aStart.getIndex(), 0)
			                 : new ConstantStartNodeIterator(theExecutionContext.getReader(),
			                                                 aStart.getIndex(),
			                                                 PlanUtil.getActiveGraph(theNode.getScope(),
			                                                                         aContext,
			                                                                         aCachedAG,
			                                                                         theExecutionContext.getMappings()),
			                                                 aEvalInfo.useAllGraphsForZeroLengthPaths());
		}

		// Pairs the start-node source with a provider that evaluates the path sub-plan with the
		// current start bound, to find the nodes one step away.
		PathStartIteratorProvider aPathStartIterator = new PathStartIteratorProviderImpl(aStartIterator,
				new GeneralAdjacentNodeIteratorProvider(theExecutionContext,
				                                        aPath,
				                                        theDataset,
				                                        aStart,
				                                        aEnd.getName(),
				                                        aContext));

		// The star chain iterator also yields each start itself, covering the zero-length case.
		ReachableNodeIterator aPathIterator = new PredicateStarChainIteratorImpl<>(aPathStartIterator);

		// Results come out grouped by start node, so the operator reports a sort on the start
		// term's name.
		return new PropertyPathOpImpl(theExecutionContext,
				aPathIterator,
				SortType.by(aStart.getName()),
				aStart,
				aEnd.getName(),
				aContext);
	}

	// handles when one of the endpoints is unbound, using the way the pattern is sorted to determine
	// which endpoint to bind
	private static PropertyPathOperator forGeneralPlus(final ExecutionContext theExecutionContext,
													   final PropertyPathPlanNode theNode,
													   final QueryDataset theDataset) {
		// Same end selection as the zero-or-more form. The difference is that start nodes are
		// drawn from the path plan itself, so only nodes with at least one matching edge are
		// tried.
		QueryTerm aStart = theNode.getPathStart();
		QueryTerm aEnd = theNode.getPathEnd();
		QueryTerm aContext = theNode.getContext();

		PlanNode aPath = theNode.getPath();

		final CachedActiveGraph aCachedAG = CachedActiveGraph.of(theDataset);

		final StartNodeIterator aStartIterator;
		PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
		if (aEvalInfo.getPathStartNodes() != null) {
			// Precomputed start nodes are paired with the node's original start term and context.
			// The five-argument startNodeIterator binds a constant start or context to fresh
			// variables before reading them.
			aStartIterator = startNodeIterator(theExecutionContext,
			                                   aEvalInfo.getPathStartNodes(),
			                                   theNode.getPathStart(),
			                                   aContext,
			                                   aCachedAG);
		}
		else {
			// determine if we need to do the traversal "backwards" from the end
			if (aStart.isVariable() && aEnd.isVariable()) {
				// The walk runs backwards when the path plan is sorted by the end variable, as in
				// the zero-or-more form.
				if (aPath.getSortType().isCompatible(aEnd.getName())) {
					aStart = theNode.getPathEnd();
					aEnd = theNode.getPathStart();
				}
			}
			else {
				// if we fall here, then one end is bound; make it the start node regardless of the sort order
				if (aStart.isVariable() && aEnd.isConstant()) {
					aStart = theNode.getPathEnd();
					aEnd = theNode.getPathStart();
				}
			}

			// Starts are the distinct values of the chosen start term within the path plan,
			// together with their contexts when a context is given.
			aStartIterator = startNodeIterator(theExecutionContext, aPath, aStart, aContext, aCachedAG);
		}

		PathStartIteratorProvider aPathStartIterator = new PathStartIteratorProviderImpl(aStartIterator,
				new GeneralAdjacentNodeIteratorProvider(theExecutionContext,
				                                        aPath,
				                                        theDataset,
				                                        aStart,
				                                        aEnd.getName(),
				                                        aContext));

		ReachableNodeIterator aPathIterator = new PredicatePlusChainIteratorImpl<>(aPathStartIterator);

		return new PropertyPathOpImpl(theExecutionContext,
				aPathIterator,
				SortType.by(aStart.getName()),
				aStart,
				aEnd.getName(),
				aContext);
	}

	/**
	 * <p>Construct an iterator over the distinct start nodes of the given pattern, along with their contexts if a context
	 * is given. Constant starts and contexts are bound to fresh variables.</p>
	 * @param theExecContext the execution context
	 * @param thePathOp the path
	 * @param theStartVar the start
	 * @param theContext the context, may be null
	 * @param theCachedActiveGraph the active graph
	 */
	private static StartNodeIterator startNodeIterator(ExecutionContext theExecContext,
	                                                                 PlanNode thePathOp,
	                                                                 QueryTerm theStartVar,
	                                                                 QueryTerm theContext,
	                                                                 CachedActiveGraph theCachedActiveGraph) {
		// The start-node plan is wrapped so that the operator yields only the start column and,
		// when a context is given, the context column; a constant term becomes a bound fresh
		// variable.
		PlanNode aOp;

		Variable aStartVar;

		final Map<Integer, Expression> aBindMap = Maps.newHashMap();

		// make sure we only pass through the relevant information and hide the rest of this plan chunk
		// bind constants if we have any
		if (theStartVar.isConstant()) {
			// A constant start has no column in the path plan, so a fresh variable is generated
			// and bound to the constant, which gives the iterator a column to read.
			aStartVar = PlanUtil.generateFreshVariable(thePathOp, null);
			aBindMap.put(aStartVar.getName(), theStartVar);
		}
		else {
			aStartVar = (Variable) theStartVar;
		}

		Variable aContextVar = null;

		if (theContext != null) {
			if (theContext.isConstant()) {
				// A constant context gets its own fresh variable in the same way, so both values
				// arrive as solution columns.
				aContextVar = PlanUtil.generateFreshVariable(thePathOp, aStartVar);
				aBindMap.put(aContextVar.getName(), theContext);
			}
			else {
				aContextVar = (Variable) theContext;
			}
		}

		// A bind node is added only when at least one term was constant; otherwise the path plan
		// is used unchanged.
		aOp = !aBindMap.isEmpty()
		      ? PlanNodes.bind()
		                 .bindAll(aBindMap)
		                 .arg(thePathOp)
		                 .build()
		      : thePathOp;

		// with a context, keep only the start and context variables
		if (aContextVar != null) {
			if (aOp.getAllVars()
			       .size() > 2) {
				aOp = PlanNodes.projection(Projection.of(aStartVar.getName(), aContextVar.getName()),
				                           aOp);
			}
			aOp = PlanNodes.distinct(aOp);
		}
		else {
			// Without a context, projectVariable reduces the plan to distinct start values.
			aOp = projectVariable(aOp, aStartVar.getName());
		}

		final PlanNode aStartPlanNode = aOp;

		// The var info supplier is evaluated only if debug logging is on.
		log(aOp, () -> PlanVarInfo.create(aStartPlanNode), "Plan node for path starts");

		// The iterator gets the context as a variable, even one created from a constant, so it
		// reads the current context from each solution.
		return new OpBasedStartNodeIterator(operator(theExecContext, aStartPlanNode, theCachedActiveGraph),
		                                    aStartVar.getName(), aContextVar);
	}

	/**
	 * Variant for a single start variable and no context.
	 */
	private static StartNodeIterator startNodeIterator(ExecutionContext theExecContext,
	                                                   PlanNode thePlanNode,
	                                                   int theVar,
	                                                   CachedActiveGraph theCachedActiveGraph) {
		// An Empty plan node short-circuits to an empty iterator, so no operator is translated for
		// it.
		if (thePlanNode.getType() == PlanNodeType.Empty) {
			return StartNodeIterator.empty();
		}

		return new OpBasedStartNodeIterator(operator(theExecContext,
		                                             projectVariable(thePlanNode, theVar),
		                                             theCachedActiveGraph),
		                                    theVar);
	}

	/**
	 * Reduces a plan to the distinct values of one variable, which must be assured by that plan. A
	 * plan over {?s, ?o} projected onto ?s becomes distinct(projection(?s)). A distinct plan that
	 * binds only ?s is returned unchanged.
	 */
	private static PlanNode projectVariable(PlanNode theNode, int theVar) {
		assert theNode.getAssuredVars().contains(theVar);

		PlanNode aOp = theNode;

		if (theNode.getAllVars()
		           .size() > 1) {
			// we project it, if there is more variables
			aOp = PlanNodes.projection(Projection.of(theVar), theNode);
		}

		// then distinct
		return (aOp instanceof DistinctPlanNode) ? aOp : PlanNodes.distinct(aOp);
	}

	/**
	 * Given a property path node whose path is a single scan, construct an operator out of it by chaining over the scan's
	 * predicate.
	 * @param theExecutionContext the instance we can get information from
	 * @param theNode the path node
	 * @param theDataset the query dataset
	 * @return an execution operator for the path node
	 */
	private static PropertyPathOperator createSimple(final ExecutionContext theExecutionContext,
													 final PropertyPathPlanNode theNode,
													 final QueryDataset theDataset) {
		// Same length split as the general case, but the path is a single scan whose predicate is
		// chained.
		if (theNode.getMinLength() == 0) {
			return forPredicateStar(theExecutionContext, theNode, theDataset);
		}
		else {
			return forPredicatePlus(theExecutionContext, theNode, theDataset);
		}
	}

	/**
	 * Given a path node of the form <code>?p &lt;scan&gt;+ c</code> (or the reverse case when the end is unbound and the
	 * start is bound), we evaluate this by chaining over the predicate of the scan.
	 *
	 * @param theExecutionContext the way to get information about the query data
	 * @param theNode the path node
	 * @param theDataset the query dataset
	 * @return the chained predicate operator
	 */
	private static PropertyPathOperator forPredicatePlus(final ExecutionContext theExecutionContext,
														 final PropertyPathPlanNode theNode,
														 final QueryDataset theDataset) {

		// The path must be a ScanNode here; otherwise the cast throws. The ends are chosen from
		// the scan's subject and object, not from the node's path start and end.
		QueryTerm aStart = theNode.getPathStart();
		QueryTerm aEnd = theNode.getPathEnd();
		QueryTerm aContext = theNode.getContext();
		final ScanNode aPath = (ScanNode) theNode.getPath();

		PlanNode aPathStarts = theNode.getEvaluationInfo().getPathStartNodes();

		// The active graph is resolved once and shared by the start iterator and by the predicate
		// chaining.
		long[] aActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(),  aContext, CachedActiveGraph.of(theDataset), theExecutionContext.getMappings());

		PathStartIteratorProvider aPathStartIterator;
		if (aPathStarts != null) {
			// Precomputed starts must be given for a variable start that their plan assures. A
			// constant context makes the iterator report that context's index for every start.
			assert aStart.isVariable();
			assert aPathStarts.getAssuredVars().contains(aStart.getName());
			StartNodeIterator aStartNodes = new OpBasedStartNodeIterator(operator(theExecutionContext, aPathStarts, CachedActiveGraph.of(theDataset)),
					aStart.getName(), aContext);

			aPathStartIterator = new PredicatePathStartIteratorProvider<>(theExecutionContext,
					aPath.getPredicate().getIndex(), aStartNodes, aActiveGraph, aPath.getOrder());
		}
		else if (aPath.getSubject().isVariable() && aPath.getObject().isVariable()) {
			// if both nodes are unbound, we start from the end the scan is sorted by, iterating over the distinct
			// nodes of the scan at that end
			if (aPath.getSortType().isCompatible(aPath.getSubject().getName())) {
				aStart = aPath.getSubject();
				aEnd = aPath.getObject();
			}
			else if (aPath.getSortType().isCompatible(aPath.getObject().getName())) {
				aStart = aPath.getObject();
				aEnd = aPath.getSubject();
			} else {
				throw new IllegalStateException("The property path scan is not sorted by either its subject or object");
			}

			// Starts are the distinct values of the chosen position in the scan, together with
			// their contexts when a context is given.
			StartNodeIterator aStartNodes = startNodeIterator(theExecutionContext, theNode.getPath(), aStart, aContext, CachedActiveGraph.of(theDataset));

			aPathStartIterator = new PredicatePathStartIteratorProvider<>(theExecutionContext, aPath.getPredicate().getIndex(), aStartNodes, aActiveGraph, aPath.getOrder());
		} else if (aPath.getSubject().isConstant() && aPath.getObject().isVariable())   {
			// A constant subject becomes the single start, and the chain follows edges away from
			// it.
			aStart = aPath.getSubject();
			aEnd = aPath.getObject();

			// False means a constant start is paired only with the contexts where that node
			// occurs.
			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, false);
		} else if (aPath.getSubject().isVariable() && aPath.getObject().isConstant()) {
			// A constant object becomes the start and the subject becomes the end, so the chain
			// walks from the object.
			aStart = aPath.getObject();
			aEnd = aPath.getSubject();

			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, false);
		}
		else {
			// Two constant positions cannot be chained by this operator.
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}

		// The plus chain iterator emits only nodes reached through at least one edge.
		ReachableNodeIterator aPathIterator = new PredicatePlusChainIteratorImpl<>(aPathStartIterator);

		return new PropertyPathOpImpl(theExecutionContext,
				aPathIterator,
				SortType.by(aStart.getName()),
				aStart,
				aEnd.getName(),
				aContext);
	}

	private static PropertyPathOperator forPredicateStar(final ExecutionContext theExecutionContext,
														 final PropertyPathPlanNode theNode,
														 final QueryDataset theDataset) {

		QueryTerm aStart = theNode.getPathStart();
		QueryTerm aEnd = theNode.getPathEnd();
		QueryTerm aContext = theNode.getContext();
		final ScanNode aPath = (ScanNode) theNode.getPath();
		long[] aActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(), aContext, CachedActiveGraph.of(theDataset), theExecutionContext.getMappings());

		PathStartIteratorProvider aPathStartIterator;
		// With both positions unbound, a zero-length path pairs every node with itself. Starts are
		// therefore all nodes in the active graph, not only those appearing in the scan.
		if (aPath.getSubject().isVariable() && aPath.getObject().isVariable()) {
			// if both nodes are unbound, our starting iterator is over the entire set of nodes of the database and we
			// chain over all of them, starting from the end the scan is sorted by
			if (aPath.getSortType().isCompatible(aPath.getSubject().getName())) {
				aStart = aPath.getSubject();
				aEnd = aPath.getObject();
			}
			else if (aPath.getSortType().isCompatible(aPath.getObject().getName())) {
				aStart = aPath.getObject();
				aEnd = aPath.getSubject();
			}

			StartNodeIterator aStartNodes = allNodes(theExecutionContext, aContext, aActiveGraph, theNode.getFilteredValues());

			aPathStartIterator = new PredicatePathStartIteratorProvider<>(theExecutionContext, aPath.getPredicate().getIndex(), aStartNodes, aActiveGraph, aPath.getOrder());
		} else if (aPath.getSubject().isConstant() && aPath.getObject().isVariable()) {
			aStart = aPath.getSubject();
			aEnd = aPath.getObject();

			// Unlike the plus form, the flag here can make a constant start pair with every graph,
			// which lets zero-length matches appear in graphs where the node has no triples.
			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, theNode.getEvaluationInfo().useAllGraphsForZeroLengthPaths());

		} else if (aPath.getSubject().isVariable() && aPath.getObject().isConstant()) {
			aStart = aPath.getObject();
			aEnd = aPath.getSubject();

			aPathStartIterator = constant(theExecutionContext, (Constant) aStart, aContext, aPath, aActiveGraph, theNode.getEvaluationInfo().useAllGraphsForZeroLengthPaths());
		}
		else {
			throw new IllegalStateException("This operator cannot evaluate property paths with both ends bound");
		}

		ReachableNodeIterator aPathIterator = new PredicateStarChainIteratorImpl<>(aPathStartIterator);

		return new PropertyPathOpImpl(theExecutionContext,
				aPathIterator,
				SortType.by(aStart.getName()),
				aStart,
				aEnd.getName(),
				aContext);
	}

	// handles the case when the start or end is a constant: we can just scan over the chains using the node
	// as a constant since there is only one
	private static PathStartIteratorProvider constant(ExecutionContext theExecutionContext, Constant theStart, QueryTerm theContext, ScanNode theScan, long[] theActiveGraph, boolean theAllContexts) {

		// Without a context the constant is the single start with context 0. Otherwise
		// ConstantStartNodeIterator repeats the constant for each context, either all graphs or
		// only those containing the node as theAllContexts selects.
		StartNodeIterator aStarts = theContext == null
		                            ? StartNodeIterator.singleton(theStart.getIndex(), 0)
		                            : new ConstantStartNodeIterator(theExecutionContext.getReader(),
		                                                            theStart.getIndex(), theActiveGraph,
		                                                            theAllContexts);

		// Chains over the scan's predicate index in the scan's order, starting from the constant.
		return new PredicatePathStartIteratorProvider<>(theExecutionContext, theScan.getPredicate().getIndex(), aStarts, theActiveGraph, theScan.getOrder());
	}

	/**
	 * Lists the distinct nodes of the active graph, narrowed to theFilteredStarNodes when that set
	 * is non-null.
	 */
	private static StartNodeIterator allNodes(ExecutionContext theExecContext, QueryTerm theContext, long[] theActiveGraph, LongSet theFilteredStarNodes) {
		// A null filter means no restriction; otherwise the filter accepts only the given IRIs,
		// checked through the execution context's mappings.
		final LongPredicate aFilter = theFilteredStarNodes == null
		                              ? null
		                              : IndexUtils.getIRIFilter(theExecContext.getMappings(), theFilteredStarNodes);

		SkippingIterator<UnaryCount> aNodesInContexts = IndexUtils.nodes(theExecContext.getReader(), theActiveGraph, aFilter, theContext);

		// Each element maps to its x value. Skip targets are built as counts with 0, and the final
		// argument records whether contexts are tracked, which is only when a context term is
		// present.
		return StartNodeIterator.fromElements(aNodesInContexts, UnaryCount::getX, n -> UnaryCounts.create(n, 0), theContext != null);
	}


	/**
	 * Re-plans a rewritten sub-plan with the given var info. Plans profiled as SIMPLE use the
	 * minimal pipeline, and all others use the default pipeline.
	 */
	private static OptimizationResult optimize(PlanNode thePathNode, PlanVarInfo thePlanVarInfo, ExecutionContext theExecContext, CachedActiveGraph theActiveGraph) {
		Plan aPlan = Plan.create(thePathNode, theActiveGraph.getQueryDataset(), thePlanVarInfo);

		final OptimizationPipeline.OptimizationPipelineBuilder aBuilder;

		if (PlanProfileChecker.getProfile(thePathNode) == PlanProfile.SIMPLE) {
			aBuilder = OptimizationPipeline._minimal();
		}
		else {
			aBuilder = OptimizationPipeline._default();
		}

		OptimizationPipeline aPipeline = aBuilder.build();

		return aPipeline.execute(aPlan, OptimizationContext.create(theExecContext.getReader(), aPlan.getVarInfo(), theActiveGraph));
	}

	/**
	 * Translates a plan node into an operator without explicit var info, using the dataset of the
	 * cached active graph.
	 */
	static Operator operator(ExecutionContext theExecContext, PlanNode theNode, CachedActiveGraph theActiveGraph) {

		Plan aPlan = Plan.create(theNode, theActiveGraph.getQueryDataset());

		return theExecContext.translate(aPlan);
	}

	/**
	 * Renders the explain output only when debug is enabled, so the var info supplier and the
	 * renderer cost nothing otherwise.
	 */
	private static void log(PlanNode theNode, Supplier<PlanVarInfo> theInfo, String thePrefix) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(thePrefix + "\n{}", new ExplainRenderer().render(theNode, theInfo.get()));
		}
	}

	/**
	 * <p>A class which performs a general property path iterator. This runs off of a {@link StartNodeIterator}
	 * which gives us the initial nodes from which to start walking edges and then for any pair of start/context we run to build an
	 * iterator over the adjacent nodes</p>
	 */
	private static class GeneralAdjacentNodeIteratorProvider implements AdjacentNodeIteratorProvider {

		/**
		 * Finds the neighbors of one start node by running the path sub-plan with its start term
		 * replaced by that node. The optimized plan is built on the first call and reused
		 * afterwards.
		 */
		private final ExecutionContext mExecContext;
		private final PlanNode mPath;
		/**
		 * These stay null until the first call. After it they hold the optimized template plan and
		 * its var info.
		 */
		private PlanNode mNeighborsNode;
		private PlanVarInfo mNeighborsVarInfo;
		private final QueryTerm mStartVar;
		private final int mEndVar;
		private final QueryTerm mContext;
		private final CachedActiveGraph mActiveGraph;

		/**
		 * The start and context values baked into the template; later calls replace markers that
		 * carry these values.
		 */
		private long mFirstStart;
		private long mFirstContext;

		GeneralAdjacentNodeIteratorProvider(ExecutionContext theExecContext, PlanNode thePath, QueryDataset theDataset, QueryTerm theStartVar, int theEndVar, QueryTerm theContext) {
			mExecContext = theExecContext;
			mPath = thePath;
			mStartVar = theStartVar;
			mEndVar = theEndVar;
			mContext = theContext;
			mActiveGraph = CachedActiveGraph.of(theDataset);
		}

		public CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext) {

			PlanNode aNextNeighborsNode;
			// On the first call, the start term is replaced by a MarkerConstant holding theStart
			// and the result is optimized once. Later calls rewrite the template instead. For
			// example, if the first start was 17, a later call with 42 turns every start marker
			// holding 17 into one holding 42, with no re-optimization.
			if (mNeighborsNode == null) {
				// if we haven't initialized, let's create the node that gives us the neighbor nodes with a specified start node
				log(mPath, () -> PlanVarInfo.create(mPath), "Original path");
				PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false);

				// chain together the source node of the edge
				mFirstStart = theStart;
				mFirstContext = theContext;
				aReplacer.term(mStartVar, new MarkerConstant(mStartVar.getName(), theStart, mExecContext.getMappings()));

				// if the path has a context variable, we bind the context too, unless it is a wildcard
				if (mContext != null && mContext.isVariable() && !ID.isWildcard(theContext)) {
					aReplacer.term(mContext, new PathConstantReplacer.MarkerContextConstant(theContext, mExecContext.getMappings()));
				}

				mNeighborsNode = aReplacer.replace(mPath);

				// The var info keeps only the end variable, which is the one column the neighbors
				// iterator reads.
				mNeighborsVarInfo = PlanVarInfo.create(mNeighborsNode, mEndVar);

				OptimizationResult aOptimizationResult = optimize(mNeighborsNode, mNeighborsVarInfo, mExecContext, mActiveGraph);
				// The optimized plan serves both as the template for later calls and as the plan
				// for this call.
				aNextNeighborsNode = mNeighborsNode = aOptimizationResult.getPlanNode();
				mNeighborsVarInfo = aOptimizationResult.getVarInfo();

				assert (mNeighborsNode.getType() == PlanNodeType.Empty || mNeighborsNode.getAssuredVars()
					.contains(mEndVar)) : "path node must always bind the end variable";
			}
			else {
				// we replace the different values of the start and context nodes in the pre-computed plan node
				// assumes that all places where the start node ends up are mentioned as MarkerConstants
				aNextNeighborsNode = TransformingPlanNodeVisitor.transform(mNeighborsNode, new PathConstantReplacer(mFirstStart, theStart, mFirstContext, theContext,
					mExecContext.getMappings()));
			}
			log(mNeighborsNode, () -> mNeighborsVarInfo, "Optimized node for neighbors");

			// A new operator is translated on every call. The returned OpBasedIterator owns it and
			// closes it when the caller closes the iterator.
			Operator aNeighborsOp = mExecContext.translate(Plan.create(aNextNeighborsNode, mActiveGraph.getQueryDataset(), mNeighborsVarInfo));

			return new OpBasedIterator(aNeighborsOp, mEndVar);
		}

	}

	/**
	 * Yields one constant start node once for each context that the context iterator produces, and
	 * reports that context as the current one.
	 */
	private static class ConstantStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {

		private long mCurrentContext = -3;
		private final long mStart;
		private final SkippingLongIterator mContexts;

		ConstantStartNodeIterator(IndexReader theReader, long theStart, long[] theNamedGraphs, boolean theAllContexts) {
			mStart = theStart;
			// theAllContexts selects every context of the named graphs; otherwise only the
			// contexts where the start node occurs are used.
			mContexts = theAllContexts
			            ? IndexUtils.getContexts(theReader, theNamedGraphs)
			            : IndexUtils.contextsForNode(theReader, theStart, theNamedGraphs);
		}

		@Override
		public long getCurrentContext() {
			return mCurrentContext;
		}

		@Override
		public long computeSkipTo(long theValue) {
			// Any skip request ends the iteration, whatever the target.
			return endOfData();
		}

		@Override
		protected long computeNext() {
			if (mContexts.hasNext()) {
				mCurrentContext = mContexts.next();
				return mStart;
			}

			// When the contexts run out, the current context returns to -3, the value it starts
			// with.
			mCurrentContext = -3;
			return endOfData();
		}

		@Override
		protected void performReset() {
			mCurrentContext = -3;
			// Resetting rewinds the contexts so the constant is produced again for each one.
			mContexts.reset();
		}

		@Override
		public void close() {
			mContexts.close();
		}
	}

	/**
	 * Reads start node values, and optionally contexts, from the solutions of an operator.
	 */
	static class OpBasedStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {

		private final Operator mOperator;
		private final int mVar;
		private final QueryTerm mContext;
		long mCurrentContext;

		private final Solution mSkipTarget;
		private Solution mCurrentSolution;

		OpBasedStartNodeIterator(Operator theOperator, int theVar) {
			this(theOperator, theVar, null);
		}

		OpBasedStartNodeIterator(Operator theOperator, int theVar, QueryTerm theContext) {
			mOperator = theOperator;
			mVar = theVar;
			mContext = theContext;
			// A constant context is reported as its fixed index, a variable context is read from
			// each solution, and with no context the value is 0.
			mCurrentContext = mContext != null && mContext.isConstant() ? mContext.getIndex() : 0;

			// this is the solution we pass in for the skipTo() method - use this to maintain reuse
			mSkipTarget = theOperator.getExecutionContext().getSolutionFactory().variables(Collections.singleton(mVar)).newSolution();
		}

		@Override
		public void close() {
			mOperator.close();
		}

		@Override
		public long computeSkipTo(long theValue) {
			mSkipTarget.set(mVar, theValue);
			// The operator skips to the first solution at or past the target in its sort order, or
			// returns null when none is left.
			mCurrentSolution = mOperator.skipTo(mSkipTarget);

			if (mCurrentSolution != null) {
				// The context is updated only for a variable context; constant and absent contexts
				// keep their fixed value.
				if (mContext != null && mContext.isVariable()) {
					mCurrentContext = mCurrentSolution.get(mContext.getName());
				}
				return mCurrentSolution.get(mVar);
			}
			else {
				return endOfData();
			}
		}

		@Override
		protected long computeNext() {
			if (mOperator.hasNext()) {
				mCurrentSolution = mOperator.next();
				// Same context handling as in skipping, applied to each solution taken in order.
				if (mContext != null && mContext.isVariable()) {
					mCurrentContext = mCurrentSolution.get(mContext.getName());
				}
				return mCurrentSolution.get(mVar);
			}
			else {
				return endOfData();
			}
		}

		@Override
		protected void performReset() {
			mOperator.reset();
			// Resetting also restores the initial context, because reading a variable context
			// overwrote it.
			mCurrentContext = mContext != null && mContext.isConstant() ? mContext.getIndex() : 0;
		}

		@Override
		public long getCurrentContext() {
			return mCurrentContext;
		}
	}

	/**
	 * Yields the value of one variable from each solution of an operator; closing it closes the
	 * operator.
	 */
	private static class OpBasedIterator extends AbstractLongIterator implements Closeable {

		final Operator mOperator;
		final int mVar;

		OpBasedIterator(Operator theOperator, int theVar) {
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
				return mOperator.next().get(mVar);
			}
			else {
				return endOfData();
			}
		}

		@Override
		protected void performReset() {
			mOperator.reset();
		}
	}

	/**
	 * Adapts a start-node iterator into the provider that the chain iterators consume. Iteration,
	 * skipping and the current context all come from the start nodes, and neighbor lookups go to
	 * the adjacent-node provider.
	 */
	private static class PathStartIteratorProviderImpl extends AbstractSkippingLongIterator
			implements PathStartIteratorProvider {

		private final AdjacentNodeIteratorProvider mNeighborsProvider;

		private final StartNodeIterator mStartNodes;

		PathStartIteratorProviderImpl(StartNodeIterator theStartNodeProvider, AdjacentNodeIteratorProvider theNeighborsProvider) {
			mNeighborsProvider = theNeighborsProvider;
			mStartNodes = theStartNodeProvider;
		}

		@Override
		protected void performReset() {
			mStartNodes.reset();
		}

		@Override
		public long computeSkipTo(long theTarget) throws OperatorException {
			return mStartNodes.skipTo(theTarget);
		}

		@Override
		protected long computeNext() {
			return mStartNodes.hasNext() ? mStartNodes.next() : endOfData();
		}

		@Override
		public CloseableLongIterator getIteratorOverAdjacentNodes(long theStart, long theContext) {
			return mNeighborsProvider.getIteratorOverAdjacentNodes(theStart, theContext);
		}

		@Override
		public void close() throws OperatorException {
			// Only the start nodes are closed here; each neighbor iterator handed out is closed by
			// whoever received it.
			mStartNodes.close();
		}

		@Override
		public long getCurrentContext() {
			return mStartNodes.getCurrentContext();
		}
	}

	/**
	 * Class that substitutes constants inside a plan, denoted using {@link MarkerConstant}s, which hold the index for a value from the indexes.
	 */
	static final class PathConstantReplacer extends TransformingPlanNodeVisitor {
		/**
		 * The start and context values to find in the template, paired with the values that
		 * replace them.
		 */
		private final long mOldStart;
		private final long mNewStart;
		private final long mOldContext;
		private final long mNewContext;
		private final MappingDictionary mDictionary;
		private final ExpressionReplacer mExprReplacer;


		PathConstantReplacer(long theOldStart, long theNewStart, MappingDictionary theDictionary) {
			// Passing -3 for both the old and the new context makes them equal, and replace()
			// rewrites contexts only when they differ, so this constructor rewrites start markers
			// alone.
			this(theOldStart, theNewStart, -3, -3, theDictionary);
		}

		PathConstantReplacer(long theOldStart, long theNewStart, long theOldContext, long theNewContext, MappingDictionary theDictionary) {
			mOldStart = theOldStart;
			mNewStart = theNewStart;
			mOldContext = theOldContext;
			mNewContext = theNewContext;
			mDictionary = theDictionary;
			mExprReplacer = new ExpressionReplacer();
		}

		@Override
		protected PlanNode transform(FilterPlanNode theNode) {

			// The filter's argument is rewritten recursively. The constraint is copied before the
			// replacer runs because replaceArg edits expressions in place, and the template must
			// keep its original markers.
			return theNode.toBuilder()
			              .arg(TransformingPlanNodeVisitor.transform(theNode.getArg(), this))
			              .constraint(Expressions.apply(theNode.getConstraint()
			                      .copy(), mExprReplacer))
			              .build();
		}

		@Override
		protected PlanNode transform(BindPlanNode theNode) {

			// Each binding expression is copied and rewritten in the same way, so the template's
			// bindings stay intact.
			final ImmutableMap.Builder<Integer, Expression> aNewBindingsBuilder = ImmutableMap.builder();
			theNode.getBindings()
			       .forEach((k, v) -> aNewBindingsBuilder.put(k, Expressions.apply(v.copy(), mExprReplacer)));

			return theNode.toBuilder()
			              .arg(TransformingPlanNodeVisitor.transform(theNode.getArg(), this))
			              .bindAll(aNewBindingsBuilder.build())
			              .build();
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// The original sort type is set again on the rebuilt scan after its terms are
			// replaced.
			final SortType sortType = theNode.getSortType();

			return theNode.toBuilder()
			              .subject(replace(theNode.getSubject()))
			              .predicate(replace(theNode.getPredicate()))
			              .object(replace(theNode.getObject()))
			              .context(theNode.getContext() == null ? null : replace(theNode.getContext()))
			              .sortType(sortType)
			              .build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {

			// A nested property path gets both its sub-plan and its start, end and context terms
			// rewritten.
			return theNode.toBuilder()
			              .path(transform(theNode.getPath(), this))
			              .pathStart(replace(theNode.getPathStart()))
			              .pathEnd(replace(theNode.getPathEnd()))
			              .context(replace(theNode.getContext()))
			              .build();
		}

		@Override
		protected PlanNode transform(ReasoningPlanNode theNode) {
			ReasoningNodeBuilder aBuilder = theNode.toBuilder();

			unaryVisit(theNode, aBuilder);

			// Reasoning terms are rewritten through the same replace rule as scan terms.
			return aBuilder.terms(Lists.transform(theNode.getTerms(), this::replace))
			               .build();
		}

		/**
		 * Only MarkerConstant instances are rewritten, so ordinary constants in the path that
		 * share an index are left alone. The start check runs first: a marker equal to both old
		 * values is treated as a start.
		 */
		private QueryTerm replace(QueryTerm theTerm) {
			if (theTerm instanceof MarkerConstant && theTerm.getIndex() == mOldStart) {
				// The new start marker is created with -1 as its first argument, as in
				// MarkerContextConstant.
				return new MarkerConstant(-1, mNewStart, mDictionary);
			}
			else if (mNewContext != mOldContext && theTerm instanceof MarkerConstant && theTerm.getIndex() == mOldContext) {
				return new MarkerContextConstant(mNewContext, mDictionary);
			}

			return theTerm;
		}

		/**
		 * Applies the same start and context rules to constants inside filter and bind
		 * expressions, replacing a match through its parent expression.
		 */
		private final class ExpressionReplacer extends ParentAwareExpressionVisitor {

			@Override
			public void visit(Constant theConstant) {
				// if it matches, replace by the marker const with the new start value
				if (theConstant instanceof MarkerConstant && theConstant.getIndex() == mOldStart) {
					getParent().replaceArg(theConstant, new MarkerConstant(-1, mNewStart, mDictionary));
				}
				else if (mNewContext != mOldContext && theConstant instanceof MarkerConstant && theConstant.getIndex() == mOldContext) {
					getParent().replaceArg(theConstant, new MarkerContextConstant(mNewContext, mDictionary));
				}
			}
		}

		/**
		 * A context marker whose index can name the special default and all-graphs contexts
		 * instead of a dictionary entry.
		 */
		static class MarkerContextConstant extends MarkerConstant {

			final ValueOrError DEFAULT = ValueOrError.General.of(Contexts.DEFAULT);
			final ValueOrError ALL = ValueOrError.General.of(Contexts.ALL);

			MarkerContextConstant(long theIndex, MappingDictionary theDictionary) {
				super(-1, theIndex, theDictionary);
			}

			@Override
			public ValueOrError getValue() {
				// An index of -2 yields the all-graphs value and -1 yields the default-graph
				// value; any other index is resolved by the inherited lookup.
				switch ((int) getIndex()) {
					case -2:
						return ALL;
					case -1:
						return DEFAULT;
					default:
						return super.getValue();
				}
			}

			/**
			 * The replacers create new markers and never edit existing ones, so one instance can
			 * be shared between an expression and its copies.
			 */
			@Override
			public Constant copy() {
				// we approximate this as immutable, so not copy
				return this;
			}
		}
	}
}
