/*
 * Turns an optimized query plan tree into a tree of executable operators, plus an expression type
 * that answers EXISTS over a single triple pattern by probing the index. The public translate
 * method creates a fresh TranslateVisitor, which walks the plan depth-first. Each visit method
 * first translates its children, each child's result being stored in the shared mOp field and
 * passed through the execution context's wrapOperator. It then builds the operator for its own
 * node from that result and stores it back in mOp. Failures inside a visit are usually recorded in
 * mException rather than thrown, and translate(PlanNode) rethrows the recorded one once the walk
 * ends. Materialisation operators are cached by the identity of their argument node, so
 * materialise and reuse nodes refer to one shared operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Copyables;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GraceHashJoinPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.NestedLoopJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.ParentAwarePlanNodeVisitor;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.InitializeFunctions;
import com.selrobex.drasator.plan.optimizer.MergeJoinOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.drasator.stark.Resource;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default/regular translator for producing query executables.
 *
 */
@Singleton
public final class DefaultTranslator implements Translator {

	/**
	 * The default logger implementation
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTranslator.class);

	/**
	 * Holds no state besides the static logger; all per-translation state lives in
	 * TranslateVisitor, so one injected singleton can serve concurrent translations.
	 */
	@Inject
	DefaultTranslator() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Operator translate(final ExecutionContext theConn, final com.selrobex.drasator.plan.Plan thePlan) throws TranslateException {
		// A new visitor per call keeps mOp, mException, the materialisation cache and the reset
		// flag separate for each translation.
		return new TranslateVisitor(theConn, thePlan).translate();
	}

	/**
	 * Each visit method leaves its result in mOp, and the caller reads mOp right after the visit
	 * returns. A caller that needs both sides of a join must therefore copy mOp into a local
	 * between the two child visits. currentParent and resetParent, from the parent-aware base
	 * class, bracket child visits so parent lookups see the right node.
	 */
	private static class TranslateVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {
		/**
		 * if an exception occurs
		 */
		private Optional<TranslateException> mException = Optional.empty();

		/**
		 * the input Plan
		 */
		private final com.selrobex.drasator.plan.Plan mPlan;

		/**
		 * the result node
		 */
		private Operator mOp;

		/**
		 * hash(MaterialisationNode) -> MaterialisationOp
		 * <p/>
		 * This map is used to ensure we execute at most one materialise operation per MaterialiseNode, but that we can have
		 * multiple reusable operations re-using the same materialisation results. To make this work the visit methods for
		 * MaterialiseNode and ReuseNode both work, regardless of whether or not we encounter a Materialise or Reuse
		 */
		private final Map<Integer, MaterialisationOp> mMaterialisationOpMap = Maps.newHashMap();


		/**
		 * Operations which need to be executed prior to the root operation, e.g. materialisations
		 */
		private final LinkedHashSet<Operator> mOperatorsToBeExecuted = Sets.newLinkedHashSet();

		/**
		 * the connection to evaluate against
		 */
		private ExecutionContext mExecContext;

		/**
		 * Used to create new sequences
		 */
		private final SolutionSequenceProvider mSolutionSequenceProvider;

		/**
		 * Memory options used for the created solution sequences
		 */
		private final MemoryOptions mStandardMemoryOptions = MemoryOptions.standard();

		/**
		 * Whether or not the plan operator will be reset; true if we're executing something on the right hand side of a join
		 * such as a nested loop join
		 */
		private boolean mReset = false;

		/**
		 * The function initialiser is built once per translation with the literal comparator
		 * chosen in the constructor. initializeFunctions applies it to every expression that
		 * reaches an operator: filters, binds, unnest sources and join constraints.
		 */
		private InitializeFunctions mInitializeFunctions;

		TranslateVisitor(final ExecutionContext theContext, final com.selrobex.drasator.plan.Plan thePlan) throws TranslateException {
			mExecContext = theContext;
			mOperatorsToBeExecuted.clear();
			mPlan = thePlan;
			mSolutionSequenceProvider = theContext.getSolutionSequenceProvider();

			// The connection's EXTENDED_COMPARISON property selects the EXTENDED comparator;
			// without it, the SPEC comparator is used for literal comparisons inside initialised
			// functions.
			final boolean isExtendedComparison = theContext.getConnection()
					.getConnectionProperties()
					.is(ConnectionContext.EXTENDED_COMPARISON);

			LiteralComparator aLiteralComparator = isExtendedComparison ? LiteralComparator.EXTENDED : LiteralComparator.SPEC;
			mInitializeFunctions = new InitializeFunctions(aLiteralComparator);
		}

		/**
		 * Runs the initialiser over the expression in place and returns the same instance, so
		 * callers can wrap a getConstraint() call directly. A null expression is returned
		 * unchanged without visiting.
		 */
		public Expression initializeFunctions(Expression theExpr) {
			if (theExpr != null) {
				theExpr.accept(mInitializeFunctions);
			}
			return theExpr;
		}

		/**
		 * Translates the root node. When mOperatorsToBeExecuted holds operators, the root is
		 * appended last and the whole set runs through a PipelineOp in insertion order, so those
		 * operators run before the root.
		 */
		Operator translate() throws TranslateException {
			Operator aOperator = translate(mPlan.getNode());
			if (mOperatorsToBeExecuted.isEmpty()) {
				return aOperator;
			} else {
				mOperatorsToBeExecuted.add(aOperator);
				return new PipelineOp(mOperatorsToBeExecuted);
			}
		}

		/**
		 * Perform simple sanity checks on the specified cardinality estimate so that the generated plan is not based on
		 * overly silly estimates.
		 * @param theCardinality any cardinality
		 * @return a "sanitized" estimate, or -1 if the estimate is not known or unreliable
		 */
		private long sanitizeCardinality(Cardinality theCardinality) {
			// Returns -1 when the estimate is unknown or its accuracy ranks after MOSTLY_ACCURATE
			// in Accuracy's ordering. Callers pass -1 on to sequence factories as "size unknown".
			if(!theCardinality.isKnown() || theCardinality.accuracy().compareTo(Accuracy.MOSTLY_ACCURATE) > 0) {
				return -1;
			}

			// Only estimates that passed the checks above reach the two-argument overload, which
			// then caps the value against the reader's size.
			return sanitizeCardinality((long) theCardinality.value(), theCardinality.accuracy());
		}

		/**
		 * This method governs the usage of the result returned from
		 * {@link #sanitizeCardinality(Cardinality)}. It is closely intertwined with it. Both methods should be modified
		 * in conjunction with eachother.
		 */
		private long sanitizeCardinality(long theCardinality, Accuracy theAccuracy) {
			// Floor used only when the estimate is both small and less accurate than
			// MOSTLY_ACCURATE.
			int LOW_THRESHOLD = 10_000;
			// An estimate more than ten times the reader's estimated size is replaced by that
			// size. For example, with a reader size of 1,000 an estimate of 50,000 becomes 1,000,
			// while 9,000 is kept.
			if (theCardinality > 10 * mExecContext.getReader().estimatedSize()) {
				return mExecContext.getReader().estimatedSize();
			} else if (theCardinality < LOW_THRESHOLD && theAccuracy.compareTo(Accuracy.MOSTLY_ACCURATE) > 0) {
				// Small but inaccurate estimates are raised to 10,000. For example, 200 with poor
				// accuracy becomes 10,000, so structures sized from it are not undersized.
				return LOW_THRESHOLD;
			}

			return theCardinality;
		}

		/**
		 * Clears mOp first so a result left over from an earlier visit is never returned for this
		 * node. Any exception recorded during the walk is thrown here rather than at the point of
		 * failure.
		 */
		private Operator translate(final PlanNode thePlanNode) throws TranslateException {
			mOp = null;
			visitChild(thePlanNode);

			if (mException.isPresent()) {
				throw mException.get();
			}
			return mOp;
		}

		/**
		 * Translates a node into mOp, which the execution context's operator wrapper (e.g. the profiler's) may wrap.
		 */
		private void visitChild(final PlanNode theNode) {
			// After a successful visit, mOp holds this node's operator; the context may replace it
			// with a wrapping operator, for example for profiling.
			theNode.accept(this);
			if (!mException.isPresent()) {
				// Skipped when an error is recorded, so wrapOperator never receives a result from
				// a failed translation.
				mOp = mExecContext.wrapOperator(theNode, mOp);
			}
		}

		/**
		 * Visits left then right, so mOp ends holding only the right child's operator. Join and
		 * union visits therefore use their own sequences that save the left result before visiting
		 * the right.
		 */
		protected void binaryVisit(BinaryPlanNode theNode) {
			currentParent(theNode);
			visitChild(theNode.getLeft());
			visitChild(theNode.getRight());
			resetParent();

			// When a child failed and left no operator, an EmptyOp stands in. Constructors that
			// read mOp afterwards then get an operator, and the recorded exception is still thrown
			// at the end of translate.
			if (mException.isPresent() && mOp == null) {
				mOp = new EmptyOp(mExecContext);
			}
		}

		/**
		 * A node with a null argument gets no child visit, so mOp keeps whatever value it held
		 * before.
		 */
		protected void unaryVisit(UnaryPlanNode theNode) {
			currentParent(theNode);
			if (theNode.getArg() != null) {
				visitChild(theNode.getArg());
			}
			resetParent();

			if (mException.isPresent() && mOp == null) {
				mOp = new EmptyOp(mExecContext);
			}
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			unaryVisit(theNode);
			// The operator works on the map returned by Copyables.copy, not on the plan node's own
			// aggregates map.
			final Map<Integer, Aggregate> aAggregates = Copyables.copy(theNode.getAggregates());
			final Set<Integer> aArgVars = theNode.getArg().getAllVars();
			// The solution factory is limited to the argument's variables, since those are all the
			// group input can bind.
			SolutionFactory<?> aSolutionFactory = mExecContext.getSolutionFactory().variables(aArgVars);

			final int[] aGroupByVars = Ints.toArray(theNode.getGroupVars());

			final Cardinality aArgCardinality = theNode.getArg().getCardinality();
			// getSingleSortKey gives a negative value when there is no single sort key, so the
			// check needs a key of zero or more.
			int aArgSortKey = theNode.getArg().getSortType().getSingleSortKey();
			// Input sorted on one of the group variables brings equal groups together. In that
			// case no group-count estimate is passed (-1), and the key estimate below becomes -1
			// as well.
			boolean aSortedInput = aArgSortKey >=0 && theNode.getGroupVars().contains(aArgSortKey);
			long aEstimatedEntries = aSortedInput ? -1 : sanitizeCardinality(theNode.getCardinality());
			// When the input is not sorted on a group variable, this passes the input cardinality
			// divided by the sanitized group cardinality, re-sanitized. For example, 1,000,000
			// input rows over 1,000 estimated groups gives 1,000. When the input is sorted (the group
			// estimate is then -1), or the group estimate is not positive, -1 is passed instead.
			long aEstimatedKeys = aEstimatedEntries <= 0
			                      ? -1
			                      : sanitizeCardinality(Cardinality.of(aArgCardinality.value() / aEstimatedEntries, aArgCardinality.accuracy()));

			// mOp at this point is the translated argument, and it is also queried for its
			// variables in the factory call below. It must therefore be read before the assignment
			// replaces it with the GroupOp.
			mOp = new GroupOp(mExecContext,
			                  //mOp is the source feeding into the group operator
			                  mOp,
			                  aSolutionFactory,
			                  theNode.getGroupVars(),
			                  // aggregate collections
			                  aAggregates,
			                  // aggregates creator
			                  mSolutionSequenceProvider.getAggregatedSequenceFactory(aGroupByVars,
			                                                                         aAggregates,
			                                                                         mExecContext.getMappings(),
			                                                                         aSolutionFactory,
			                                                                         mOp.getVars(),
			                                                                         theNode.getArg().getSortType(),
			                                                                         mReset,
			                                                                         mStandardMemoryOptions,
			                                                                         aEstimatedEntries,
			                                                                         aEstimatedKeys),
			                  // group by columns
			                  mSolutionSequenceProvider.getDistinctSolutionsFilterFactory(aArgVars,
			                                                                              aSolutionFactory,
			                                                                              mStandardMemoryOptions,
			                                                                              -1),
			                  // group by IDs
			                  mSolutionSequenceProvider.getDistinctLongsFilterFactory(mStandardMemoryOptions, -1));
		}

		@Override
		public void visit(ValuesPlanNode theNode) {
			// A leaf: the bindings are the whole input, so there are no children to visit.
			mOp = new ValuesOp(mExecContext, theNode.getBindings());
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			// makeDistinct may first put a GroupifyOp over the argument's operator; the DistinctOp
			// then wraps whichever operator results.
			unaryVisit(theNode);
			makeDistinct(theNode.getArg());
			mOp = new DistinctOp(mExecContext, mOp);
		}

		/**
		 * Returns the single variable the node can bind, or -1. For example, one assured variable
		 * and all variables {4} gives 4. A projection of only {7} over a wider argument gives 7.
		 * Two or more assured variables always give -1.
		 */
		private int isSingleVarBound(PlanNode theNode) {
			int NO = -1;
			// More than one variable bound on every row rules out a single-variable result before
			// the other tests run.
			if (theNode.getAssuredVars().size() > 1) {
				return NO;
			} else if (theNode.getAllVars().size() == 1) {
				return theNode.getAllVars().iterator().next();
			} else if (theNode instanceof ProjectionPlanNode) {
				Collection<Integer> aProjectedVars = ((ProjectionPlanNode) theNode).getProjection()
				                                                                    .getProjectedVariables();
				// A projection whose own variable set has more than one entry can still bind only
				// its projected variable.
				return aProjectedVars.size() == 1 ? Iterables.getOnlyElement(aProjectedVars) : NO;
			} else {
				return NO;
			}
		}

		/**
		 * Does nothing unless the argument can produce duplicates.
		 */
		private void makeDistinct(PlanNode theArg) {
			if (theArg.hasDuplicates()) {
				// Sorted means equal values arrive next to each other, so duplicates can be
				// removed without a table.
				boolean aSorted = mOp.getSortType().isSimpleSorted();

				// When the only bound variable is also the sort key, GroupifyOp runs without a
				// filter. Otherwise, below, it gets a hash-based distinct filter over all of the
				// operator's variables, sized by the sanitised cardinality of the argument.
				if (isSingleVarBound(theArg) == mOp.getSortType().getSingleSortKey() && aSorted) {
					mOp = new GroupifyOp(mExecContext, mOp);
				} else {
					mOp = new GroupifyOp(mExecContext,
					                                        mOp,
					                                        mSolutionSequenceProvider.getDistinctSolutionsFilterFactory(
							                                        mOp.getVars(),
							                                        mExecContext.getSolutionFactory(),
							                                        mStandardMemoryOptions,
							                                        sanitizeCardinality(theArg.getCardinality())));
				}
			}
		}

		@Override
		public void visit(final ReducedPlanNode theNode) {
			unaryVisit(theNode);
			// Only a simply sorted argument gets the makeDistinct step. The DistinctOp below is
			// applied in both cases.
			if (theNode.getArg().getSortType().isSimpleSorted()) {
				// could lead to optimisations if we know the argument is sorted
				makeDistinct(theNode.getArg());
			}
			mOp = new DistinctOp(mExecContext, mOp);
		}

		@Override
		public void visit(final SlicePlanNode theNode) {
			unaryVisit(theNode);
			mOp = new SliceOp(mExecContext,
			                                  mOp,
			                                  theNode.getOffset(),
			                                  theNode.getLimit());
		}

		@Override
		public void visit(final ProjectionPlanNode theNode) {
			unaryVisit(theNode);
			// A multiplexed projection uses the general ProjectionOp; any other uses
			// SingleProjectionOp. Both keep the node's sort type.
			mOp = theNode.getProjection().isMultiplexed()
				  ? new ProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType())
				  : new SingleProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType());
		}

		@Override
		public void visit(ServicePlanNode theNode) {
			// A standalone service has no input operator (null), unlike the service join further
			// down, which feeds its argument's solutions in.
			mOp = new ServiceOperatorImpl(mExecContext, null, mPlan.getVarInfo(), theNode.getQuery(), theNode.isSilent());
		}

		@Override
		public void visit(final ScanNode theNode) {
			// The optimizer is expected to have fixed the sort type to one value; an unfixed one
			// is a programming error and is thrown immediately, not deferred through mException.
			if (!theNode.getSortType().isFixed()) {
				throw new IllegalStateException("The scan's sort type is not set to a single value: " + theNode.getSortType() + ", " + theNode + ". Was the plan optimized before execution?");
			}

			QueryTerm aContext = theNode.getContext();

			// A constant context that names the default graph or the wildcard is dropped. The scan
			// then relies only on the active graph computed next.
			if (aContext != null && aContext.isConstant() && Contexts.isDefaultGraphOrWildcard((Resource) aContext.getValue().value())) {
				aContext = null;
			}

			QueryTerm aSubject = theNode.getSubject();
			QueryTerm aPredicate = theNode.getPredicate();
			QueryTerm aObject = theNode.getObject();
			// The active graph is computed from the node's own context, not from the possibly
			// cleared local, together with the scope and the cached active graph.
			long[] aTranslatedActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(),
			                                                        theNode.getContext(),
			                                                        mExecContext.getCachedActiveGraph(),
			                                                        mExecContext.getMappings());

			int aSortKey = theNode.getSortType().getSingleSortKey();
			final IndexOrder aOrder = theNode.getOrder();

			// With no index order, or an active graph with no entries, nothing can match, so the
			// scan becomes an EmptyOp.
			if (aOrder == null || aTranslatedActiveGraph.length == 0) {
				mOp = new EmptyOp(mExecContext);
				return;
			}

			// When no context was given and the active graph is exactly one concrete graph, that
			// graph becomes a constant context. The index can then be probed on it directly.
			if (aContext == null && !ID.isWildcard(aTranslatedActiveGraph) && aTranslatedActiveGraph.length == 1) {
				aContext = Expressions.constant(aTranslatedActiveGraph[0], mExecContext.getMappings());
			}

			// The node's own predicates choose among triple, binary, unary and context scans. Each
			// receives the same order, terms and active graph.
			if (theNode.isTripleScan()) {
				mOp = new IndexScan(mExecContext,
				                                    aOrder,
				                                    aSortKey,
				// s,p,o,c
				                                    aSubject,
				                                    aPredicate,
				                                    aObject,
				                                    aContext,
				                                    aTranslatedActiveGraph);
			} else if (theNode.isBinaryScan()) {
				mOp = new BinaryIndexScan(mExecContext,
				                                          aOrder,
				                                          aSortKey,
				// s,p,o,c
				                                          aSubject,
				                                          aPredicate,
				                                          aObject,
				                                          aContext,
				                                          aTranslatedActiveGraph);
			} else if (theNode.isUnaryScan()) {
				mOp = new UnaryIndexScan(mExecContext,
				                                         aOrder,
				                                         aSortKey,
				// s,p,o,c
				                                         aSubject,
				                                         aPredicate,
				                                         aObject,
				                                         aContext,
				                                         aTranslatedActiveGraph);
			} else if (theNode.isContextScan()) {
				mOp = new ContextIndexScan(mExecContext,
				                                           aOrder,
				                                           aContext,
				                                           aTranslatedActiveGraph);
			} else {
				// When no scan kind applies, the result is a single solution with no variables.
				mOp = new SingletonOp(mExecContext.getSolutionFactory().variables(Collections.emptyList()).newSolution());
			}
		}

		/**
		 * The right side is translated with mReset set to true because a loop join runs it again
		 * for each left row. The previous value is restored afterwards so a join nested on the
		 * left of an outer join keeps its own flag.
		 */
		@Override
		public void visit(NestedLoopJoinPlanNode theNode) {
			currentParent(theNode);
			visitChild(theNode.getLeft());
			// The left operator has to be captured here because visiting the right overwrites mOp.
			Operator aLeft = mOp;
			boolean aReset = mReset;
			mReset = true;
			visitChild(theNode.getRight());
			mReset = aReset;
			Operator aRight = mOp;
			resetParent();
			mOp = createJoin(theNode,
			                                 aLeft,
			                                 aRight);
		}

		@Override
		public void visit(BindJoinPlanNode theNode) {
			// Only the left side is translated. The right plan node is handed to BindJoin
			// untranslated, together with the variables both sides share.
			currentParent(theNode);
			visitChild(theNode.getLeft());
			resetParent();
			mOp = createJoin(theNode, mOp);
		}

		@Override
		public void visit(final MergeJoinPlanNode theNode) {
			currentParent(theNode);

			// Both sides are translated without changing mReset, unlike the loop and direct hash
			// joins.
			visitChild(theNode.getLeft());
			final Operator aLeft = mOp;
			visitChild(theNode.getRight());
			final Operator aRight = mOp;
			resetParent();
			mOp = createJoin(theNode, aLeft, aRight);
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			currentParent(theNode);

			visitChild(theNode.getLeft());
			final Operator aLeft = mOp;
			visitChild(theNode.getRight());
			final Operator aRight = mOp;
			resetParent();

			// The right side's sanitised cardinality sizes the hash table built from it; -1 is
			// passed when the estimate is unusable.
			mOp = createJoin(theNode,
			                 aLeft,
			                 aRight,
			                                 OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()),
			                                 sanitizeCardinality(theNode.getRight().getCardinality()));
		}

		@Override
		public void visit(final GraceHashJoinPlanNode theNode) {
			currentParent(theNode);
			visitChild(theNode.getLeft());
			final Operator aLeft = mOp;
			visitChild(theNode.getRight());
			final Operator aRight = mOp;
			resetParent();

			// Only the shared variables are passed. The grace hash join takes no constraint, and
			// no outer flag is passed to it.
			mOp = createJoin(theNode,
			                 aLeft,
			                 aRight,
			                                 OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()));
		}

		@Override
		public void visit(final DirectHashJoinPlanNode theNode) {
			currentParent(theNode);
			visitChild(theNode.getLeft());
			Operator aLeft = mOp;
			boolean aReset = mReset;
			// As for the loop join, the right side is translated with mReset set to true, and the
			// outer value is restored after it.
			mReset = true;
			visitChild(theNode.getRight());
			mReset = aReset;
			Operator aRight = mOp;
			resetParent();
			mOp = createJoin(theNode, aLeft, aRight);
		}

		@Override
		public void visit(final UnionPlanNode theNode) {
			currentParent(theNode);
			visitChild(theNode.getLeft());
			Operator aLeft = mOp;
			visitChild(theNode.getRight());
			Operator aRight = mOp;
			resetParent();
			final SortType sortType = theNode.getSortType();
			// The union keeps the node's sort type so a sorted union can be produced from sorted
			// inputs.
			mOp = new UnionOp(mExecContext, aLeft, aRight, sortType);
		}

		@Override
		public void visit(MinusPlanNode theNode) {
			// The right side of MINUS is translated with mReset set to true, the same way as the
			// right side of a loop join.
			visitChild(theNode.getLeft());
			Operator aLeft = mOp;
			boolean aReset = mReset;
			mReset = true;
			visitChild(theNode.getRight());
			mReset = aReset;
			Operator aRight = mOp;

			// Variables bound on every row of both sides serve as the hash key. For example, left
			// assured {1,2} and right assured {2,3} give the key {2}.
			Collection<Integer> aAssuredShared = Sets.intersection(theNode.getLeft().getAssuredVars(),
			                                                       theNode.getRight().getAssuredVars());

			Set<Integer> aRightNonAssured = Sets.difference(theNode.getRight().getAllVars(), Sets.newHashSet(aAssuredShared));
			// These are variables of the left side that the right side binds, on some rows of either side.
			// They are passed to the operator so it can compare them per row rather than through
			// the hash key.
			int[] aNonAssuredShared = theNode.getLeft()
			                                 .getAllVars()
			                                 .stream()
			                                 .filter(aRightNonAssured::contains).mapToInt(v -> v)
			                                 .toArray();

			// Without a shared assured variable there is no key, so an empty table builder is
			// used. Otherwise the table is keyed on the shared variables and holds the right
			// operator's variables.
			SolutionTable.SolutionTableBuilderFactory aFactory = SolutionTables.emptyTableBuilderFactory();
			if (!aAssuredShared.isEmpty()) {
				int[] aSharedVars = Ints.toArray(aAssuredShared);
				aFactory = mSolutionSequenceProvider.getTableFactory(aSharedVars,
				                                                                       aRight.getVars(),
				                                                                       mExecContext.getSolutionFactory(),
				                                                                       mStandardMemoryOptions);
			}

			MinusPlanNode.Evaluation aEvaluation = theNode.getEvaluation();

			if (aEvaluation == null) { // bug, no evaluation chosen, so choose a default
				LOGGER.warn("No evaluation method chosen for a MINUS operator, performance could be sub-optimal");
				assert false; // this is a bug, so we want to know about it
				// The fallback is Loop when there is no shared assured variable, and HashLookup
				// when there is one.
				aEvaluation = aAssuredShared.isEmpty() ? MinusPlanNode.Evaluation.Loop : MinusPlanNode.Evaluation.HashLookup;
			}

			switch (aEvaluation) {
				case SortedHashLookup:
					// The sorted variant merges on the left side's single sort key, so both inputs
					// must have compatible sort orders.
					assert aLeft.getSortType().isCompatible(aRight.getSortType());
					mOp = new SortedMinusOp(mExecContext,
					                                            aLeft,
					                                            aRight,
					                                            aLeft.getSortType().getSingleSortKey(),
					                                            aNonAssuredShared,
					                                            aFactory);
					break;
				case HashLookup:
					mOp = new MinusOp(mExecContext,
					                                      aLeft,
					                                      aRight,
					                                      aNonAssuredShared,
					                                      aFactory);
					break;
				case SkipLookup:
					mOp = new SkipLookupMinusOp(mExecContext, aLeft, aRight);
					break;
				case Loop:
					// The loop variant compares rows on every variable the two sides have in
					// common, assured or not.
					mOp = new SlowMinusOp(mExecContext,
					                                          aLeft,
					                                          aRight,
					                                          Sets.intersection(theNode.getLeft().getAllVars(),
					                                                            theNode.getRight().getAllVars()));
					break;
				default:
					break;
			}
		}

		@Override
		public void visit(BindPlanNode theNode) {
			unaryVisit(theNode);

			ImmutableMap<Integer, Expression> aBindings = theNode.getBindings();
			ImmutableMap.Builder<Integer, Expression> aTranslated = ImmutableMap.builder();
			MutableBoolean aZeroArgFunc = new MutableBoolean(false);
			// Each binding expression is initialised, and its EXISTS subexpressions are replaced
			// with executable ones. The scan for zero-argument functions stops after the first
			// expression that has one.
			aBindings.forEach((theVar, theExpr) -> {
				initializeFunctions(theExpr);
				aTranslated.put(theVar, translateExists(theExpr, theNode.getArg()));
				if (aZeroArgFunc.isFalse()) {
					aZeroArgFunc.setValue(PlanUtil.containsZeroArgFunction(theExpr));
				}
			});

			// A MultiplicityOp is inserted beneath the BindOp only when some binding calls a
			// zero-argument function.
			if (aZeroArgFunc.isTrue()) {
				mOp = new MultiplicityOp(mExecContext, mOp);
			}

			mOp = new BindOp(mExecContext, mOp, aTranslated.build(), theNode.getSortType());
		}

		@Override
		public void visit(UnnestPlanNode theNode) {
			unaryVisit(theNode);

			// Here EXISTS is translated before initialisation, so the executable EXISTS nodes are
			// also visited by the initialiser.
			final Expression aSource = translateExists(theNode.getSource(), theNode.getArg());
			initializeFunctions(aSource);
			mOp = new UnnestOp(mExecContext, mOp, theNode.getTargetVar(), aSource);
		}

		@Override
		public void visit(PathPlanNode theNode) {
			// Path operators use the plan's query dataset, while property paths below use the
			// dataset of the cached active graph.
			mOp = RecursiveOperators.createPathOperator(mExecContext,
			                                            theNode,
			                                            mPlan.getQueryDataset(),
			                                            mSolutionSequenceProvider,
			                                            mStandardMemoryOptions);
		}

		@Override
		public void visit(PropertyPathPlanNode theNode) {
			mOp = RecursiveOperators.createPropertyPathOperator(mExecContext,
			                                                    theNode,
			                                                    mExecContext.getCachedActiveGraph().getQueryDataset());
		}

		@Override
		public void visit(FilterPlanNode theNode) {
			unaryVisit(theNode);
			// The translated condition is copied before initialisation, and the copy is what the
			// FilterOp evaluates.
			final Expression aCondition = translateExists(theNode.getConstraint(), theNode.getArg());

			mOp = new FilterOp(mExecContext,
			                   mOp, initializeFunctions(aCondition.copy()));
		}

		/**
		 * Wraps the constraint in a Root so a top-level EXISTS also has a parent whose replaceArg
		 * can swap it. The visitor recurses into an EXISTS before replacing it. The possibly
		 * replaced expression under the Root is returned.
		 */
		private Expression translateExists(Expression theConstraint, PlanNode theArg) {
			Root aCondition = new Root(theConstraint);

			aCondition.accept(new ParentAwareExpressionVisitor() {
				@Override
				public void visit(final Exists theExpr) {
					super.visit(theExpr);
					getParent().replaceArg(theExpr, translateExists(theExpr, theArg));
				}
			});

			return aCondition.getArg();
		}

		private Expression translateExists(final Exists theExists, final PlanNode theArg) {
			// An EXISTS whose pattern is a single scan becomes a direct index lookup for each
			// solution, with no subplan.
			if (theExists.getNode().getType() == PlanNodeType.Scan) {
				ScanNode aChild = (ScanNode) theExists.getNode();

				long[] aTranslatedActiveGraph = PlanUtil.getActiveGraph(aChild.getScope(),
				                                                        aChild.getContext(),
				                                                        mExecContext.getCachedActiveGraph(),
				                                                        mExecContext.getMappings());

				// An empty active graph means the pattern can never match, so the constant false
				// replaces the lookup.
				if (aTranslatedActiveGraph.length == 0) {
					return Expressions.False();
				}

				return new ExecutableLookupExists(mExecContext,
				                                  aChild,
				                                  aTranslatedActiveGraph);
			} else {
				// Any other EXISTS becomes an ExecutableExists over its subplan.
				final PlanNode aRoot = theExists.getNode();

				// the join keys are just the vars in common, if there are none the child will figure it out
				final int[] aKeys = Ints.toArray(Sets.intersection(theArg.getAllVars(), aRoot.getAllVars()));

				// For example, outer variables {1,2,3} and subplan variables {2,3,9} give the keys
				// [2,3].
				return new ExecutableExists(aRoot, mExecContext, aKeys);
			}
		}

		@Override
		public void visit(SingletonNode theNode) {
			// The result is exactly one solution with no variables: the neutral input for joins
			// and binds.
			mOp = new SingletonOp(mExecContext.getSolutionFactory().variables(Collections.emptyList()).newSolution());
		}

		@Override
		public void visit(EmptyNode theNode) {
			mOp = new EmptyOp(mExecContext);
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			unaryVisit(theNode);

			// An order node that is also a Slice folds the offset and limit into one
			// OrderLimitOffset operator.
			if (theNode instanceof Slice) {
				mOp = new OrderLimitOffset(mExecContext, mOp, theNode.getOrder(), ((Slice) theNode).getOffset(), ((Slice) theNode).getLimit());
			} else {
				// mOp is read for its variables while the factory is built, before it is replaced
				// by the OrderOp.
				mOp = new OrderOp(mExecContext,
				                                      mOp,
				                                      theNode.getOrder(),
				                                      mSolutionSequenceProvider.getOrderBySequenceFactory(
						                                      theNode.getOrder(),
						                                      theNode.hasDuplicates(),
						                                      mExecContext.getSolutionFactory(),
						                                      mOp.getVars(),
						                                      mExecContext.getMappings(),
						                                      mStandardMemoryOptions));
			}
		}

		@Override
		public void visit(final ReasoningPlanNode theNode) {
			unaryVisit(theNode);
			try {
				// The reasoning node builds its own operator over the translated argument. A
				// failure is recorded and rethrown at the end of translate.
				mOp = theNode.translate(mExecContext, mOp);
			} catch (TranslateException e) {
				mException = Optional.of(e);
			}
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			unaryVisit(theNode);

			// The sorted sequence factory is keyed on the node's single sort key and takes its
			// variables from the argument operator.
			mOp = new SortOp(mExecContext,
			                 mOp,
			                 theNode.getArg(),
			                 theNode.getSortType(),
			                                 mSolutionSequenceProvider.getSortedSequenceFactory(theNode.getSortType().getSingleSortKey(),
			                                                                                    mExecContext.getSolutionFactory(),
			                                                                                    mOp.getVars(),
			                                                                                    mStandardMemoryOptions));
		}

		@Override
		public void visit(ScopeNode theNode) {
			// No operator is produced. The recorded exception makes translate throw once the walk
			// finishes.
			mException = Optional.of(new TranslateException("Cannot translate a scope node"));
		}

		@Override
		public void visit(final PropertyFunctionPlanNode theNode) {
			try {
				unaryVisit(theNode);

				// A failure inside PropertyFunctions.translate is deferred through mException like
				// other translation errors.
				mOp = PropertyFunctions.translate(mExecContext, theNode, mOp);

			} catch (TranslateException e) {
				mException = Optional.of(e);
			}
		}

		@Override
		public void visit(ClearPlanNode theNode) {
			// Every update visit below is guarded the same way; on a read-only context no operator
			// is built and mOp keeps its previous value.
			if(assertWritable()) {
				mOp = new ClearOperatorImpl(mExecContext,
				                            theNode.isSilent(),
				                            theNode.getSourceGraph());
			}
		}

		/**
		 * Records the read-only error and returns false; it does not throw.
		 */
		private boolean assertWritable() {
			if (!mExecContext.canPerformUpdate()) {
				mException = Optional.of(new TranslateException("Cannot translate to executable plan, update operations cannot be performed against a read-only connection."));
				return false;
			}
			return true;
		}

		@Override
		public void visit(MovePlanNode theNode) {
			if (assertWritable()) {
				mOp = new MoveOperatorImpl(mExecContext,
				                           theNode.isSilent(),
				                           theNode.getSourceGraph(),
				                           theNode.getDestinationGraph());
			}
		}

		@Override
		public void visit(CopyPlanNode theNode) {
			if (assertWritable()) {
				mOp = new CopyOperatorImpl(mExecContext,
				                           theNode.isSilent(),
				                           theNode.getSourceGraph(),
				                           theNode.getDestinationGraph(),
				                           theNode.options());
			}
		}

		@Override
		public void visit(CreatePlanNode theNode) {
			if (assertWritable()) {
				mOp = new CreateOperatorImpl(mExecContext,
				                             theNode.isSilent(),
				                             theNode.getSourceGraph());
			}
		}

		@Override
		public void visit(AddPlanNode theNode) {
			if (assertWritable()) {
				mOp = new AddOperatorImpl(mExecContext,
				                          theNode.isSilent(),
				                          theNode.getSourceGraph(),
				                          theNode.getDestinationGraph(),
				                          theNode.options());
			}
		}

		@Override
		public void visit(ModifyPlanNode theNode) {
			if (assertWritable()) {
				// The modify operator gets the whole node and the plan's variable info, not single
				// fields.
				mOp = new ModifyOperatorImpl(mExecContext, theNode, mPlan.getVarInfo());
			}
		}

		@Override
		public void visit(LoadPlanNode theNode) {
			if (assertWritable()) {
				mOp = new LoadOperatorImpl(mExecContext,
				                           theNode.isSilent(),
				                           theNode.getSourceGraph(),
				                           theNode.getDestinationGraph());
			}
		}

		@Override
		public void visit(InsertDataPlanNode theNode) {
			if (assertWritable()) {
				mOp = new InsertDataOperatorImpl(mExecContext,
				                                 theNode.getGraph(),
				                                 theNode.getActiveGraph());
			}
		}

		@Override
		public void visit(DeleteDataPlanNode theNode) {
			if (assertWritable()) {
				mOp = new DeleteDataOperatorImpl(mExecContext,
				                                 theNode.getGraph(),
				                                 theNode.getActiveGraph());
			}
		}

		@Override
		public void visit(UpdateSequencePlanNode theNode) {
			if (assertWritable()) {
				// Each update is visited directly through accept rather than visitChild, so
				// sub-updates are not passed to wrapOperator. Each result is cast to
				// UpdateOperator and kept in order.
				ImmutableList.Builder<UpdateOperator> aUpdates = ImmutableList.builder();

				for (UpdatePlanNode aNode : theNode.getUpdates()) {
					aNode.accept(this);
					aUpdates.add((UpdateOperator) mOp);
				}

				mOp = new UpdateSequenceOperatorImpl(mExecContext, aUpdates.build());
			}
		}

		private JoinOperator createJoin(NestedLoopJoinPlanNode theNode, Operator theLeft, Operator theRight) {
			// A null constraint stays null, so the loop join receives no condition.
			final Expression theCondition = initializeFunctions(theNode.getConstraint());
			return new LoopJoin(mExecContext,
			                                        theLeft,
			                                        theRight,
			                                        theNode.isOuter(),
			                                        theCondition);
		}


		private JoinOperator createJoin(BindJoinPlanNode theNode, Operator theLeft) {
			final Expression aCondition = initializeFunctions(theNode.getConstraint());

			// The bind join's keys are the variables both sides can bind; the set is empty when
			// they share none.
			final int[] aKeys = Ints.toArray(Sets.intersection(theNode.getLeft().getAllVars(), theNode.getRight().getAllVars()));

			return new BindJoin(mExecContext, theLeft, theNode.getRight(), theNode.isOuter(), aCondition, aKeys);
		}

		private JoinOperator createJoin(MergeJoinPlanNode theNode, Operator theLeft, Operator theRight) {
			final Expression theCondition = initializeFunctions(theNode.getConstraint());
			final int aJoinKey = theNode.getJoinKey();
			final OuterType theOuter = theNode.getOuterType();

			// The single-graph flag is true when the default active graph is one graph or the
			// reader holds a single context. It is passed to the left-key uniqueness check.
			boolean aSingleGraph = Contexts.isSingleton(mPlan.getQueryDataset()
			                                                .getActiveGraph(QueryDataset.Scope.Default)) || mExecContext.getReader().hasSingleContext();
			// Whether the left side's join key values are distinct is worked out from the plan
			// node before execution and passed to the operator.
			final boolean aLeftKeysUnique = MergeJoinOptimize.areJoinKeyValuesDistinct(theNode.getLeft(), aJoinKey, aSingleGraph);

			final SolutionSequence.BuilderFactory aListBuilder = LinkedSolutionSequence.factory();

			return new MergeJoinOp(mExecContext, theLeft, theRight, theOuter != OuterType.None, theCondition, aJoinKey, aListBuilder, aLeftKeysUnique);
		}

		private JoinOperator createJoin(MaterializedHashJoinPlanNode theNode,
		                                             Operator theLeft,
		                                             Operator theRight,
		                                             Collection<Integer> theCommonVars,
		                                             long theEstimatedRightCardinality) {
			final Expression theCondition = initializeFunctions(theNode.getConstraint());
			final int theJoinKey = theNode.getJoinKey();
			final OuterType theOuter = theNode.getOuterType();

			// The hash key is the set of shared variables when there are any; with none, it is the
			// node's join key alone. For example, {3,5} gives [3,5], and an empty set gives
			// [joinKey].
			int[] aKeys = theCommonVars.size() > 0 ? Ints.toArray(theCommonVars) : new int[] { theJoinKey };

			SolutionTable.SolutionTableBuilderFactory aTableBuilderFactory = mSolutionSequenceProvider.getTableFactory(aKeys,
			                                                                                                               theRight.getVars(),
			                                                                                                               mExecContext.getSolutionFactory(),
			                                                                                                               mStandardMemoryOptions,
			                                                                                                               theEstimatedRightCardinality);

			// The right plan node is passed as well as its operator, along with the outer flag,
			// the constraint, the single join key and the key array.
			return new HashJoinOp(mExecContext,
			                      theLeft,
			                      theRight,
			                      theNode.getRight(),
			                      theOuter != OuterType.None,
			                      theCondition,
			                      theJoinKey,
			                      aKeys,
			                      aTableBuilderFactory);
		}

		private JoinOperator createJoin(GraceHashJoinPlanNode theNode,
		                                             Operator theLeft,
		                                             Operator theRight,
		                                             Collection<Integer> theCommonVars)
		{
			// The keys are picked the same way as for the materialized hash join: shared
			// variables, or else the join key alone.
			int[] aKeys = theCommonVars.size() > 0 ? Ints.toArray(theCommonVars) : new int[] { theNode.getJoinKey() };
			SolutionTable.SolutionTableBuilderFactory aTableBuilderFactory = mSolutionSequenceProvider.getTableFactory(aKeys,
			                                                                                             theRight.getVars(),
			                                                                                             mExecContext.getSolutionFactory(),
			                                                                                             mStandardMemoryOptions);
			return new GraceHashJoin(mExecContext, theLeft, theRight, aKeys, aTableBuilderFactory);
		}

		private JoinOperator createJoin(DirectHashJoinPlanNode theNode, Operator theLeft, Operator theRight) {
			final Expression theCondition = initializeFunctions(theNode.getConstraint());
			final int theJoinKey = theNode.getJoinKey();
			final OuterType theOuter = theNode.getOuterType();
			// No table factory is built: this join receives only the single join key, the outer
			// flag and the constraint.
			return new NoMaterialisationHashJoin(mExecContext, theLeft, theRight, theOuter != OuterType.None, theCondition, theJoinKey);
		}

		@Override
		public void visit(MaterialisationPlanNode theNode) {
			// The cache key is the identity hash of the argument node, so structurally equal but
			// distinct argument nodes get separate materialisations.
			MaterialisationOp aExecOp = mMaterialisationOpMap.get(System.identityHashCode(theNode.getArg()));
			if (aExecOp == null) {
				// Only the first visit translates the argument; later visits for the same argument
				// return the cached operator, so the argument runs once.
				visitChild(theNode.getArg());
				mMaterialisationOpMap.put(System.identityHashCode(theNode.getArg()),
				                          aExecOp = new MaterialisationOp(mExecContext, mOp, LinkedSolutionSequence.builder()));
			}
			mOp = aExecOp;
		}

		@Override
		public void visit(ReusePlanNode theNode) {
			final MaterialisationPlanNode aSource = theNode.getSource();
			// A reuse node may be reached before its materialisation node. In that case the source
			// is translated here through accept, which does not call wrapOperator.
			MaterialisationOp aSourceExec = mMaterialisationOpMap.get(System.identityHashCode(aSource.getArg()));
			if (aSourceExec == null) {
				aSource.accept(this);
				aSourceExec = (MaterialisationOp) mOp;
				mMaterialisationOpMap.put(System.identityHashCode(aSource.getArg()), aSourceExec);
			}
			// Each reuse gets its own ReuseSolutionsOp over the shared materialisation, renaming
			// variables through the node's mapping.
			mOp = new ReuseSolutionsOp(mExecContext, aSourceExec, theNode.getVarMapping());
		}

		@Override
		public void visit(final DescribePlanNode theNode) {
			currentParent(theNode);
			visitChild(theNode.getArg());
			final Operator aOp = mOp;
			resetParent();

			// The active graph is worked out for all graphs. When it is empty, the translated
			// argument is discarded and the result is an EmptyOp.
			long[] aActiveGraph = PlanUtil.getActiveGraph(QueryDataset.Scope.All, Expressions.constant(Contexts.ALL), mExecContext.getCachedActiveGraph(), mExecContext.getMappings());
			if (aActiveGraph.length == 0) {
				mOp = new EmptyOp(mExecContext);
			}
			else {
				mOp = new DescribeOperatorImpl(mExecContext,
				                               aOp,
				                               theNode.getDescribeStrategy(),
				                               theNode.getSubjectVar(),
				                               theNode.getPredicateVar(),
				                               theNode.getObjectVar(),
				                               theNode.getContextVar(),
				                               mPlan.getVarInfo());
			}
		}

		@Override
		public void visit(BGPIndexPlanNode theNode) {
			// Thrown directly, not recorded in mException, so translation stops at once.
			throw new UnsupportedOperationException();
		}

		@Override
		public void visit(HintNode theNode) {
			// A hint adds no operator; the result is its argument's translated operator.
			unaryVisit(theNode);
		}

		@Override
		public void visit(ServiceJoinPlanNode theNode) {
			visitChild(theNode.getArg());
			Operator argOp = mOp;
			// Unlike the standalone service, this passes the argument's operator as the service's
			// input.
			mOp = new ServiceOperatorImpl(mExecContext, argOp, mPlan.getVarInfo(), theNode.getServiceNode().getQuery(), theNode.getServiceNode().isSilent());
		}

		@Override
		public void visit(NaryJoinPlanNode theNode) {
			switch (theNode.getJoinType()) {
				case Merge:
					final SolutionSequence.BuilderFactory aListBuilder = LinkedSolutionSequence.factory();
					mOp = new NaryMergeJoinOp(mExecContext, translateChildren(theNode), theNode.getJoinKey(), aListBuilder, mExecContext.getSolutionFactory());
					break;
				default:
					// Only merge is supported; any other n-ary join type throws immediately.
					throw new IllegalArgumentException("Only support n-ary merge joins at the moment");
			}
		}

		/**
		 * Children are translated in the order getChildNodes returns them, each passed through
		 * wrapOperator. The array keeps that order for the n-ary merge join.
		 */
		private Operator[] translateChildren(final NaryPlanNode theNode) {
			Collection<? extends PlanNode> aChildren = theNode.getChildNodes();
			final Operator[] aExecutableChildren = new Operator[aChildren.size()];
			int i = 0;

			for (final PlanNode aChild : aChildren) {
				visitChild(aChild);
				aExecutableChildren[i++] = mOp;
			}

			return aExecutableChildren;
		}
	}

	/**
	 * Answers EXISTS for a single scan pattern by probing the index with the current solution's
	 * values. There is no subplan to evaluate.
	 */
	private static final class ExecutableLookupExists extends AbstractExpression {

		private final ScanNode mNode;
		private final ExecutionContext mExecutionContext;
		private final long[] mTranslatedActiveGraph;

		/**
		 * Creates a new {@link ExecutableLookupExists} instance.
		 *
		 * @param theNode
		 */
		private ExecutableLookupExists(final ExecutionContext theExecutionContext,
		                               final ScanNode theNode,
		                               final long[] theActiveGraph) {
			// The active graph array is stored as given and shared with copies.
			mNode = theNode;
			mExecutionContext = theExecutionContext;
			mTranslatedActiveGraph = theActiveGraph;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString() {
			String aValue = PlanUtil.toString(mNode).trim();
			// The scan text is enclosed in braces. A multi-line scan gets a line break before the
			// closing brace, otherwise a space.
			return "Exists { " + aValue + (aValue.contains("\n") ? "\n" : " ") + "}";
		}

		@Override
		public ValueOrError evaluate(final ValueSolution theSoln) {
			// use mNode and the contents of ValueSoln to lookup result

			long s = mNode.getSubject().isConstant() ? mNode.getSubject().getIndex() : theSoln.getIndex(mNode.getSubject().getName());
			// Each of subject, predicate and object is taken from the constant's own index, or
			// looked up by variable name in the current solution.
			long p = mNode.getPredicate().isConstant() ? mNode.getPredicate().getIndex() : theSoln.getIndex(mNode.getPredicate().getName());
			long o = mNode.getObject().isConstant() ? mNode.getObject().getIndex() : theSoln.getIndex(mNode.getObject().getName());
			long[] contexts = mTranslatedActiveGraph;

			// A context variable whose index in the solution is not 0 narrows the probe to that
			// one graph. Otherwise the translated active graph is searched.
			if (mNode.getContext() != null && mNode.getContext().isVariable() && theSoln.getIndex(mNode.getContext().getName()) != 0) {
				// a variable with a known id, we can use that specified graph
				contexts = new long[] {theSoln.getIndex(mNode.getContext().getName()) };
			}

			try (final CloseableIterator<Quad> aCloseableIterator = Indexes.find(mExecutionContext.getReader(),
			                                                                     s,
			                                                                     p,
			                                                                     o,
			                                                                     contexts)) {
				// One matching quad is enough for True; the iterator is closed by
				// try-with-resources whichever way the method returns.
				return aCloseableIterator.hasNext() ? ValueOrError.Boolean.True : ValueOrError.Boolean.False;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Expression copy() {
			// The copy shares the same scan node and active-graph array; no field is duplicated.
			return new ExecutableLookupExists(mExecutionContext, mNode, mTranslatedActiveGraph);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void accept(ExpressionVisitor theVisitor) {

		}

		/**
		 * This expression holds no child expressions, so there is nothing to visit or replace.
		 */
		@Override
		public void replaceArg(final Expression theOldChild, final Expression theNewChild) {

		}
	}
}
