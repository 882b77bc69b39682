/*
 * Turns an optimized query plan tree into a tree of executable operators. A fresh visitor walks
 * the plan bottom-up: each visit method translates its children first, reads their result from the
 * shared mOp register, and then leaves the operator for its own node there. Errors found during
 * the walk are stored in mException rather than thrown, and are rethrown once the walk returns.
 * Operators that buffer solutions get builder factories chosen by clamping the node's estimated
 * cardinality and asking a heap pool whether the estimated memory fits. Nested helpers supply a
 * static DESCRIBE operator, executable EXISTS expressions, an ordered builder that can move
 * between storage tiers, a memory-footprint estimator and a cardinality clamp.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.memory.HeapPool;
import com.selrobex.common.memory.HeapPools;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.ParentAwarePlanNodeVisitor;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ReusePlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.Slice;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.describe.StaticDescribeStrategy;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.DescribeOperator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.update.UpdateOperator;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.GroupifierHash;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.MemoryHashJoinTable;
import com.selrobex.drasator.plan.eval.operator.util.MutableMapSolutionTable;
import com.selrobex.drasator.plan.eval.operator.util.OffHeapOrderableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.util.OrderByComparator;
import com.selrobex.drasator.plan.eval.operator.util.OrderedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.SortedDiskSolutionSequence;
import com.selrobex.drasator.plan.filter.AbstractValueProvider;
import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.FunctionProvider;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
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
import com.selrobex.drasator.plan.util.BindVarsToConstants;
import com.selrobex.drasator.plan.util.GetAssuredVariables;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;

@Singleton
final class DefaultTranslator implements Translator {

	/**
	 * Gates the shortcut in visit(PropertyPathPlanNode) that runs a single-predicate path directly
	 * over an IndexScan. When it is false, every path goes to one of the general property path
	 * operators.
	 */
	private static boolean USE_SIMPLE_PROPERTY_PATHS = true;

	/**
	 * Guice creates this class as a singleton, so the object holds no per-plan state. All
	 * translation state lives in a TranslateVisitor built anew for each call.
	 */
	@Inject
	DefaultTranslator() {}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Operator translate(final ExecutionContext theConn, final Plan thePlan) throws TranslateException {
		// A new visitor per call keeps mOp, the recorded error and the materialisation map from
		// carrying over from one plan to the next.
		return new TranslateVisitor(theConn, thePlan).translate();
	}

	/**
	 * Translates plan nodes to operators
	 */
	class TranslateVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {
		/**
		 * Storage tier passed to every flowing builder made by the getAppropriate*Builder methods.
		 * The constructor fixes it to Memory.
		 */
		private final SolutionSequences.Storage mDefaultStorage;
		/**
		 * Holds the first error recorded during the walk. The visit methods return void, so they
		 * set this field instead of throwing, and translate(PlanNode) throws it after accept
		 * returns.
		 */
		private Optional<TranslateException> mException = Optional.<TranslateException>absent();
		private final Plan mPlan;
		/**
		 * Result register. Each visit leaves the operator for its node here, and a parent reads it
		 * right after visiting a child, so the order of child visits matters.
		 */
		private Operator mOp;
		/**
		 * Keyed by System.identityHashCode of the materialised node's argument. A
		 * MaterialisationPlanNode and every ReusePlanNode pointing at the same argument object
		 * therefore resolve to one shared MaterialisationOp.
		 */
		private final Map<Integer, MaterialisationOp> mMaterialisationOpMap = Maps.newHashMap();
		/**
		 * Insertion-ordered, so the operators run in the order they were added. translate()
		 * appends the root operator last.
		 */
		private final LinkedHashSet<Operator> mOperatorsToBeExecuted = Sets.newLinkedHashSet();
		private ExecutionContext mExecContext;
		/**
		 * Memory budget drawn from by each getAppropriate*Builder call. A successful allocate
		 * picks a plain in-heap builder; a failed one picks a builder that can spill.
		 */
		private final HeapPool mAvailableHeap;
		/**
		 * Size of the reader, used as the upper clamp for every cardinality estimate passed
		 * through sanitizeCardinality.
		 */
		private final long mMaxCardinality;
		/**
		 * Read once per visitor. When false, the off-heap limit handed to every flowing builder is
		 * 0 instead of Long.MAX_VALUE.
		 */
		private final boolean mEnableUnsafe = DrasatorConfiguration.get().get(DrasatorConfiguration.ENABLE_OFFHEAP);

		TranslateVisitor(final ExecutionContext theConn, final Plan thePlan) throws TranslateException {
			mExecContext = theConn;
			// For example, a reader holding 1,000 statements caps any estimate at 1,000 solutions,
			// whatever the plan claims.
			mMaxCardinality = mExecContext.getReader().size();
			mOperatorsToBeExecuted.clear();
			mPlan = thePlan;

			// Configures the amount of memory we want to be allocatable to nodes
			mAvailableHeap = DrasatorConfiguration.get().get(DrasatorConfiguration.ENABLE_CASCADE)
			               ? mExecContext.getHeapPool()
			               : HeapPools.newInfinitePool();
			mDefaultStorage = SolutionSequences.Storage.Memory;
		}

		/**
		 * Translates the whole plan from its root node.
		 */
		Operator translate() throws TranslateException {
			Operator aOperator = translate(mPlan.getNode());
			// With nothing queued, the root operator is returned on its own. Otherwise it joins
			// the queue as the last entry and the whole queue runs as one PipelineOp.
			if (mOperatorsToBeExecuted.isEmpty()) return aOperator;
			mOperatorsToBeExecuted.add(aOperator);
			return new PipelineOp(mOperatorsToBeExecuted);
		}

		/**
		 * Resetting mOp first means a node whose visit sets nothing, such as a ScopeNode, yields
		 * null here rather than a stale operator from an earlier call.
		 */
		private Operator translate(final PlanNode thePlanNode) throws TranslateException {
			// reset
			mOp = null;

			thePlanNode.accept(this);

			// A recorded error wins over any operator built, so a partial tree never reaches the
			// caller.
			if (mException.isPresent()) {
				throw mException.get();
			}
			return mOp;
		}

		/**
		 * Visits both children with this node as the current parent. Afterwards mOp holds only the
		 * right child's operator, which is why join and union do their own inline visits to keep
		 * both sides.
		 */
		protected void binaryVisit(final BinaryPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			theNode.getRight().accept(this);
			resetParent();

			// If a child recorded an error and produced nothing, an EmptyOp keeps the parent's
			// constructor from receiving null. The walk can then finish, and translate(PlanNode)
			// throws the stored error.
			if (mException.isPresent() && mOp == null) {
				mOp = new EmptyOp();
			}
		}

		/**
		 * The argument may be null, in which case mOp keeps whatever value it held before this
		 * call.
		 */
		protected void unaryVisit(final UnaryPlanNode theNode) {
			currentParent(theNode);
			if (theNode.getArg() != null) {
				theNode.getArg().accept(this);
			}
			resetParent();

			if (mException.isPresent() && mOp == null) {
				mOp = new EmptyOp();
			}
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			unaryVisit(theNode);
			// GroupOp wraps the child operator left in mOp by unaryVisit, together with the node's
			// group variables and aggregates.
			mOp = new GroupOp(mExecContext, mOp, theNode.getGroupVars(), theNode.getAggregates());
		}

		@Override
		public void visit(final ValuesPlanNode theNode) {
			// A leaf node: the operator is built only from the node's variables and inline
			// bindings, with no child translated.
			mOp = new ValuesOp(mExecContext, theNode.getAllVars(), theNode.getBindings());
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			unaryVisit(theNode);

			// choose an appropriate distinct implementation given the available information
			Operator aDistinctOp = mOp;

			PlanNode aArg = theNode.getArg();
			// A grouping step is added only when the input may hold duplicates. An unsorted input,
			// or one sorted by an expression, uses the unsorted groupify with a hash-style table.
			// A sorted input with exactly one assured variable uses the single-key sorted variant.
			// Any other sorted input uses GroupifySortedOp with an ordered table builder.
			if (aArg.hasDuplicates()) {
				if (!mOp.getSortType().isSorted() || mOp.getSortType().isExpressionSort()) {
					aDistinctOp = new GroupifyUnsortedOp(mExecContext, aDistinctOp, aArg.getAllVars(), getAppropriateGroupifyBuilder(theNode.getCardinality(), false));
				}
				else if (aArg.getAssuredVars().size() == 1) {
					aDistinctOp = new GroupifySingleSortedOp(mExecContext, aDistinctOp, aArg.getAllVars());

				}
				else {
					aDistinctOp = new GroupifySortedOp(mExecContext, aDistinctOp, aArg.getAllVars(), getAppropriateGroupifyBuilder(theNode.getCardinality(), true));
				}
			}

			// DistinctOp wraps the result in every case, whether or not a grouping step was added
			// before it.
			aDistinctOp = new DistinctOp(mExecContext, aDistinctOp);
			mOp = aDistinctOp;
		}

		@Override
		public void visit(final ReducedPlanNode theNode) {
			unaryVisit(theNode);

			// REDUCED gets the same DistinctOp, but without the grouping step DISTINCT may add.
			mOp = new DistinctOp(mExecContext, mOp);
		}

		@Override
		public void visit(final SlicePlanNode theNode) {
			unaryVisit(theNode);

			// Offset and limit are copied from the node unchanged.
			mOp = new SliceOp(mExecContext, mOp, theNode.getOffset(), theNode.getLimit());
		}

		@Override
		public void visit(final ProjectionPlanNode theNode) {
			unaryVisit(theNode);

			// A multiplexed projection goes to ProjectionOp; any other projection goes to
			// SingleProjectionOp.
			mOp = theNode.getProjection().isMultiplexed()
			      ? new ProjectionOp(mExecContext, mOp, theNode.getProjection())
			      : new SingleProjectionOp(mExecContext, mOp, theNode.getProjection());
		}

		@Override
		public void visit(final ScanNode theNode) {

			// Scan operators need exactly one sort key, so a scan whose sort type is not fixed to
			// one value is rejected outright. The message points at a plan that was not optimized.
			if (!theNode.getSortType().isFixed()) {
				throw new IllegalStateException("The scan's sort type is not set to a single value: " + theNode.getSortType() + ", " + theNode + ". Was the plan optimized before execution?");
			}

			Variable aSubject = theNode.getSubject();
			Variable aPredicate = theNode.getPredicate();
			Variable aObject = theNode.getObject();
			Variable aContext = theNode.getContext();

			long[] aNamedGraphs = theNode.getNamedGraphs();
			// Read only after the fixed check above, so a single key exists. Unary and context
			// scans below do not use it.
			int aSortKey = theNode.getSortType().getSingleSortKey();

			IndexOrder aOrder = theNode.getOrder();
			// A scan without an index order gets an EmptyOp, so it produces no solutions.
			if (aOrder == null) {
				mOp = new EmptyOp();
			}
			else {
				try {
					// Picks the scan operator by the shape the node reports: triple, binary, unary
					// or context. The triple and binary forms also take the sort key.
					if (theNode.isTripleScan()) {
						mOp = new IndexScan(mExecContext,
						                    aOrder,
						                    aSortKey,
						                    aSubject,
						                    aPredicate,
						                    aObject,
						                    aContext,
						                    aNamedGraphs);
					}
					else if (theNode.isBinaryScan()) {
						mOp = new BinaryIndexScan(mExecContext,
						                          aOrder,
						                          aSortKey,
						                          aSubject,
						                          aPredicate,
						                          aObject,
						                          aContext,
						                          aNamedGraphs);
					}
					else if (theNode.isUnaryScan()) {
						mOp = new UnaryIndexScan(mExecContext,
						                         aOrder,
						                         aSubject,
						                         aPredicate,
						                         aObject,
						                         aContext,
						                         aNamedGraphs);
					}
					else if (theNode.isContextScan()) {
						mOp = new ContextIndexScan(mExecContext,
						                           aOrder,
						                           aContext,
						                           aNamedGraphs);
					}
					else {
						// When none of the scan shapes match, the result is a single empty
						// solution, which leaves every downstream binding unchanged.
						mOp = new SingletonOp(mExecContext.newSolution());
					}
				} catch (OperatorException e) {
					// The EmptyOp keeps the parent from receiving null, while the recorded error
					// makes translate(PlanNode) fail once the walk returns.
					mOp = new EmptyOp();
					mException = Optional.of(new TranslateException(e));
				}
			}
		}

		@Override
		public void visit(final JoinPlanNode theNode) {
			// Both sides are visited inline because binaryVisit would leave only the right
			// operator in mOp.
			currentParent(theNode);
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			theNode.getRight().accept(this);
			Operator aRight = mOp;
			resetParent();

			// The join key columns are the variables the two plan children have in common,
			// computed from the plan nodes rather than the operators.
			mOp = createJoin(theNode,
			                 aLeft,
			                 aRight,
			                 OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()));
		}

		@Override
		public void visit(final UnionPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			theNode.getRight().accept(this);
			Operator aRight = mOp;
			resetParent();

			SortType sortType = theNode.getSortType();
			// The union keeps the plan node's sort type, so downstream operators can rely on
			// whatever order the node declares.
			mOp = new UnionOp(mExecContext, aLeft, aRight, sortType);
		}

		@Override
		public void visit(final MinusPlanNode theNode) {
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			theNode.getRight().accept(this);
			Operator aRight = mOp;

			// Collects the variables each side binds in every solution, which decides which minus
			// operator can be used.
			Set<Integer> aAssuredLeft = GetAssuredVariables.getVars(theNode.getLeft());
			Set<Integer> aAssuredRight = GetAssuredVariables.getVars(theNode.getRight());

			Collection<Integer> aShared = Sets.intersection(theNode.getLeft().getAllVars(), theNode.getRight().getAllVars());

			// MinusOp is used only when every shared variable is assured on both sides. Example:
			// left binds {?x,?y}, right binds {?x,?z}, shared is {?x}; if ?x may be unbound on the
			// right, SlowMinusOp is used with all shared variables. Otherwise MinusOp compares on
			// the intersection of the two assured sets.
			if (!aAssuredLeft.containsAll(aShared) || !aAssuredRight.containsAll(aShared)) {
				mOp = new SlowMinusOp(mExecContext, aLeft, aRight, aShared);
			}
			else {
				mOp = new MinusOp(mExecContext, aLeft, aRight, Sets.intersection(aAssuredLeft, aAssuredRight));
			}
		}

		@Override
		public void visit(final BindPlanNode theNode) {
			unaryVisit(theNode);

			ImmutableMap<Integer, ValueProvider> aBindings = theNode.getBindings();

			// Each binding expression has its functions initialized before BindOp is built, so
			// evaluation starts with ready functions.
			for (ValueProvider aValueProvider : aBindings.values()) {
				InitializeFunctions.initialize(aValueProvider);
			}

			mOp = new BindOp(mExecContext, mOp, aBindings);
		}

		@Override
		public void visit(final PropertyPathPlanNode theNode) {
			Variable aPathStart = theNode.getPathStart();
			Variable aPathEnd = theNode.getPathEnd();
			boolean aSorted = theNode.getSortType().isSorted();
			ScanNode aSimplePath = PlanNodes.asScan(theNode.getPath());

			// The shortcut needs four things: a path that is a single scan, at most one bound
			// endpoint, a constant predicate, and a scan sort type compatible with the start and
			// end names. In that case the scan is translated by this visitor and then cast to
			// IndexScan.
			if (USE_SIMPLE_PROPERTY_PATHS
			    && aSimplePath != null
			    && (!aPathStart.hasValue() || !aPathEnd.hasValue())
			    && aSimplePath.getPredicate().hasValue()
			    && aSimplePath.getSortType().isCompatible(Arrays.asList(aPathStart.getName(), aPathEnd.getName()))) {

				aSimplePath.accept(this);

				// A minimum length of 0 (as in p*) uses the star operator with the node's filtered
				// values. Any other minimum uses the plus operator.
				if (theNode.getMinLength() == 0) {
					mOp = new PredicateStarPathOp(mExecContext, (IndexScan) mOp, theNode.getFilteredValues());
				}
				else {
					mOp = new PredicatePlusPathOp(mExecContext, (IndexScan) mOp);
				}
			}
			else if (!aPathStart.hasValue() && !aPathEnd.hasValue() && theNode.getMinLength() == 1) {
				mOp = new PropertyPathAllVarsOp(mExecContext,
				                                theNode.getPath(),
				                                theNode.getMinLength(),
				                                aPathStart,
				                                aPathEnd,
				                                theNode.getContext(),
				                                theNode.getActiveGraph(),
				                                theNode.getSortType(),
				                                mPlan.getVarInfo());
			}
			else if (aPathStart.hasValue() && aPathEnd.hasValue()) {
				// With both endpoints bound, the operator only checks whether the path exists, and
				// the node must not claim a sort order.
				Preconditions.checkState(!aSorted, "Property path should be unsorted");

				mOp = new PropertyPathNoVarsOp(mExecContext,
				                               theNode.getPath(),
				                               theNode.getMinLength(),
				                               aPathStart,
				                               aPathEnd,
				                               theNode.getContext(),
				                               theNode.getActiveGraph(),
				                               mPlan.getVarInfo());
			}
			else if (!aPathStart.hasValue() && !aPathEnd.hasValue()) {

				// Both endpoints unbound with a minimum other than 1: zero-length solutions and
				// longer paths are built separately and unioned. Both operators share aVisited.
				// The longer-path side has its minimum raised to at least 1; for example, a
				// minimum of 0 becomes 1 there.
				Set<UnaryCount> aVisited = Sets.newHashSet();
				Operator aZero = new ZeroLengthPathOp(mExecContext,
				                                      theNode.getPath(),
				                                      theNode.getMinLength(),
				                                      aPathStart,
				                                      aPathEnd,
				                                      theNode.getContext(),
				                                      theNode.getActiveGraph(),
				                                      theNode.getFilteredValues(),
				                                      mPlan.getVarInfo(),
				                                      aVisited,
				                                      mExecContext.newSolution());

				Operator aOther = new PropertyPathAllVarsOp(mExecContext,
				                                            theNode.getPath(),
				                                            Math.max(theNode.getMinLength(), 1L),
				                                            aPathStart,
				                                            aPathEnd,
				                                            theNode.getContext(),
				                                            theNode.getActiveGraph(),
				                                            theNode.getSortType(),
				                                            mPlan.getVarInfo(),
				                                            aVisited);
				// The union takes the longer-path operator's sort type.
				mOp = new UnionOp(mExecContext, aZero, aOther, aOther.getSortType());
			}
			else {
				// Reached when exactly one endpoint is bound and the simple shortcut did not
				// apply.
				mOp = new PropertyPathDefaultOp(mExecContext,
				                                theNode.getPath(),
				                                theNode.getMinLength(),
				                                aPathStart,
				                                aPathEnd,
				                                theNode.getContext(),
				                                theNode.getActiveGraph(),
				                                theNode.getFilteredValues(),
				                                mPlan.getVarInfo());
			}
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			unaryVisit(theNode);

			// Wrapping the condition in Root gives even a top-level Exists a parent, so
			// replaceChildNode can swap it out.
			Root aCondition = new Root(theNode.getCondition());

			// transform all exist nodes
			FindResult<Exists> aExistsOptional = ValueProviders.find(aCondition, ValueProviders.is(Exists.class));

			// Each pass replaces the first Exists found and then searches again from the root,
			// until the search reports none left.
			while (aExistsOptional.isFound()) {
				ValueProvider aNewExists;

				// An EXISTS over a single scan becomes a direct index lookup per solution. Any
				// other shape becomes ExecutableExists, which plans and runs the subquery for each
				// solution.
				if (aExistsOptional.get().getNode().getType() == PlanNodeType.Scan) {
					aNewExists = new ExecutableLookupExists(mExecContext, (ScanNode) aExistsOptional.get().getNode());
				}
				else {
					aNewExists = new ExecutableExists(mExecContext, aExistsOptional.get().getNode(), mPlan.getVarInfo());
				}

				aExistsOptional.getParent().replaceChildNode(aExistsOptional.get(), aNewExists);
				aExistsOptional = ValueProviders.find(aCondition, ValueProviders.is(Exists.class));
			}

			// The rewritten condition is copied, unwrapped from Root and given initialized
			// functions before FilterOp receives it.
			mOp = new FilterOp(mExecContext, mOp, InitializeFunctions.initialize(aCondition.getArg().copy()));
		}

		@Override
		public void visit(final SingletonNode theNode) {
			mOp = new SingletonOp(mExecContext.newSolution());
		}

		@Override
		public void visit(final EmptyNode theNode) {
			mOp = new EmptyOp();
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			unaryVisit(theNode);
			// An order node that also carries a slice becomes OrderLimitOffset with the slice's
			// offset and limit. Any other order node becomes OrderOp with a builder sized from its
			// cardinality.
			if (theNode instanceof Slice) {
				mOp = new OrderLimitOffset(mExecContext, mOp, theNode.getOrder(), ((Slice) theNode).getOffset(), ((Slice) theNode).getLimit());
			}
			else {
				mOp = new OrderOp(mExecContext,
				                  mOp,
				                  theNode.getOrder(),
				                  getAppropriateOrderByBuilder(theNode.getCardinality(),
				                                               theNode.hasDuplicates(),
				                                               theNode.getOrder()));
			}
		}

		@Override
		public void visit(final ReasoningPlanNode theNode) {
			unaryVisit(theNode);

			try {
				// Reasoning nodes build their own operator around the translated child. A
				// TranslateException is recorded like any other error.
				mOp = theNode.translate(mExecContext, mOp);
			} catch (TranslateException e) {
				mException = Optional.of(e);
			}
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			unaryVisit(theNode);
			// The comparator orders on the node's single sort key. The builder choice below
			// doubles the heap estimate for sorting.
			mOp = new SortOp(mExecContext,
			                 mOp,
			                 theNode.getSortType(),
			                 getAppropriateSortedSequenceBuilder(theNode.getCardinality(),
			                                                     new SolutionComparator(theNode.getSortType().getSingleSortKey()),
			                                                     theNode.hasDuplicates()));
		}

		@Override
		public void visit(final ScopeNode theNode) {
			// Scope nodes cannot be executed. The error is recorded and mOp stays null.
			mException = Optional.of(new TranslateException("Cannot translate a scope node"));
		}

		@Override
		public void visit(final PropertyFunctionPlanNode theNode) {
			try {
				// Property functions are translated by the shared PropertyFunctions registry, with
				// failures recorded instead of thrown.
				mOp = PropertyFunctions.Instance.translate(mExecContext, theNode);
			} catch (TranslateException e) {
				mException = Optional.of(e);
			}
		}

		@Override
		public void visit(final ClearPlanNode theNode) {
			// Every update node checks writability first. On a read-only connection the error is
			// recorded and no operator is built.
			if (!assertWritable()) return;
			mOp = new ClearOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph());
		}

		/**
		 * Returns false and records the error when the execution context refuses updates. Callers
		 * return at once in that case.
		 */
		private boolean assertWritable() {
			if (!mExecContext.canPerformUpdate()) {
				mException = Optional.<TranslateException>of(new TranslateException("Cannot translate to executable plan, update operations cannot be performed against a read-only connection."));
				return false;
			}

			return true;
		}

		@Override
		public void visit(final MovePlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new MoveOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}

		@Override
		public void visit(final CopyPlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new CopyOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}

		@Override
		public void visit(final CreatePlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new CreateOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph());
		}

		@Override
		public void visit(final AddPlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new AddOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}

		@Override
		public void visit(final ModifyPlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new ModifyOperatorImpl(mExecContext, theNode, mPlan.getVarInfo());
		}

		@Override
		public void visit(final LoadPlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new LoadOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}

		@Override
		public void visit(final InsertDataPlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new InsertDataOperatorImpl(mExecContext, theNode.getGraph());
		}

		@Override
		public void visit(final DeleteDataPlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;
			mOp = new DeleteDataOperatorImpl(mExecContext, theNode.getGraph());
		}

		@Override
		public void visit(final UpdateSequencePlanNode theNode) {
			// test for writable
			if (!assertWritable()) return;

			// Each update in the sequence is translated through this visitor in turn, and its mOp
			// is cast to UpdateOperator.
			ImmutableList.Builder<UpdateOperator> aUpdates = ImmutableList.builder();
			for (UpdatePlanNode aNode : theNode.getUpdates()) {
				aNode.accept(this);
				aUpdates.add((UpdateOperator) mOp);
			}
			mOp = new UpdateSequenceOperatorImpl(mExecContext, aUpdates.build());
		}

		/**
		 * Builds the join operator for the node's join type. The join condition's functions are
		 * initialized first, so every join operator receives a ready condition.
		 */
		public JoinOperator createJoin(final JoinPlanNode theNode,
		                               final Operator theLeft,
		                               final Operator theRight,
		                               final Collection<Integer> theCommonVars) {

			ValueProvider theCondition = InitializeFunctions.initialize(theNode.getCondition());
			int theJoinKey = theNode.getJoinKey();
			OuterType theOuter = theNode.getOuterType();

			JoinOperator aJoin;

			switch (theNode.getJoinType()) {
				case Hash:     {

					// Hash keys are the common variables, or the join key alone when there are
					// none. Example: no common variables and join key 3 give the array {3}.
					int[] aVars = Ints.toArray(theCommonVars);
					aVars = (aVars.length > 0)
							? aVars
							: new int[] { theJoinKey };

					// The table builder is sized from the hashed side's cardinality: the left side
					// for LeftHashedOuter and the right side otherwise.
					final SolutionTable.SolutionTableBuilderFactory aTableBuilderFactory = getAppropriateTableBuilder(theOuter == OuterType.LeftHashedOuter
					                                                                                                  ? theNode.getLeft().getCardinality()
					                                                                                                  : theNode.getRight().getCardinality(), aVars);

					// LeftOuter gives an outer HashJoinOp and LeftHashedOuter gives
					// LeftHashedOuterJoinOp. Every other outer type gives an inner HashJoinOp.
					if (theOuter == OuterType.LeftOuter) {
						aJoin = new HashJoinOp(mExecContext, theLeft, theRight, true, theCondition, theJoinKey, Ints.toArray(theCommonVars), aTableBuilderFactory);
					}
					else if (theOuter == OuterType.LeftHashedOuter) {
						aJoin = new LeftHashedOuterJoinOp(mExecContext, theLeft, theRight, true, theCondition, theJoinKey, Ints.toArray(theCommonVars), aTableBuilderFactory);
					}
					else {
						aJoin = new HashJoinOp(mExecContext, theLeft, theRight, false, theCondition, theJoinKey, Ints.toArray(theCommonVars), aTableBuilderFactory);
					}
					break;
				}
				case Merge: {

					// estimate the selectivity relative to the right side cardinality
					double aSelectivity = theNode.getCardinality() / theNode.getRight().getCardinality();
					// scale the estimate down
					aSelectivity /= 100;

					SolutionSequence.BuilderFactory<?> aListBuilder = getAppropriateSequenceBuilder(aSelectivity * theNode.getRight().getCardinality());

					// Any outer type other than None makes the merge join an outer join.
					aJoin = new MergeJoinOp(mExecContext, theLeft, theRight, theOuter != OuterType.None, theCondition, theJoinKey, aListBuilder);
					break;
				}
				default: {
					// The loop join buffers the right side, so its builder is sized from the right
					// side's estimated cardinality.
					SolutionSequence.BuilderFactory<?> aListBuilder = getAppropriateSequenceBuilder(theNode.getRight().getCardinality());

					aJoin = new LoopJoin(mExecContext, theLeft, theRight, theOuter != OuterType.None, theCondition, aListBuilder);
					break;
				}
			}
			return aJoin;
		}

		/**
		 * Shared pattern of the builder choosers: clamp the estimate, estimate heap use for that
		 * many solutions of the plan's width, and try to allocate it. On success the factory makes
		 * plain in-heap ordered sequences. On failure it makes flowing builders with no in-memory
		 * limit and an off-heap limit of Long.MAX_VALUE or 0, depending on mEnableUnsafe.
		 */
		private SolutionSequence.BuilderFactory<?> getAppropriateOrderByBuilder(final double theEstimatedCardinality, final boolean theHasDuplicates, final List<OrderBy> theOrdering) {
			long aCardinality = sanitizeCardinality(theEstimatedCardinality, mMaxCardinality);

			long aRequiredHeap = Solutions.estimatedHeapUsage(aCardinality, mPlan.getVarInfo().getNumVariables());
			long aMaxInMem = Long.MAX_VALUE;
			long aMaxInOffHeap = mEnableUnsafe
			                     ? Long.MAX_VALUE
			                     : 0L;
			// The allocation happens here, during translation and once per call. Each factory
			// get() then returns a new builder.
			if (mAvailableHeap.allocate(aRequiredHeap)) {
				// we'll be ok
				return new SolutionSequence.BuilderFactory<SolutionSequence.Builder>() {
					@Override
					public SolutionSequence.Builder get() {
						return OrderedSolutionSequence.builder(mExecContext.getMappings(), theOrdering);
					}
				};
			}
			return new SolutionSequence.BuilderFactory<SolutionSequence.Builder>() {
				@Override
				public SolutionSequence.Builder get() {
					return new FlowingOrderedSequenceBuilder(mExecContext.getMemoryPool(), mExecContext.getMappings(), theOrdering, theHasDuplicates, Long.MAX_VALUE, aMaxInOffHeap, mDefaultStorage);
				}
			};
		}

		/**
		 * Ordered groupify tables come from MutableMapSolutionTable sized to the solution width.
		 * Unordered ones come from GroupifierHash.
		 */
		private SolutionTable.SolutionTableBuilderFactory getAppropriateGroupifyBuilder(final double theEstimatedCardinality, final boolean theOrdered) {
			long aCardinality = sanitizeCardinality(theEstimatedCardinality, mMaxCardinality);

			long aRequiredHeap = Solutions.estimatedHeapUsage(aCardinality, mPlan.getVarInfo().getNumVariables());
			long aMaxInMem = Long.MAX_VALUE;
			long aMaxInOffHeap = mEnableUnsafe
			                     ? Long.MAX_VALUE
			                     : 0L;
			if (mAvailableHeap.allocate(aRequiredHeap)) {
				// we'll be ok
				if (theOrdered) {
					return MutableMapSolutionTable.orderedFactory(mExecContext.solutionSize());
				}
				return GroupifierHash.factory();
			}
			// The fallback table keys on every slot of the solution. For a solution size of 4, the
			// keys are {0,1,2,3}, so whole solutions are compared.
			final int[] aKeys = new int[mExecContext.solutionSize()];
			for (int i = 0; i < aKeys.length; i++) {
				aKeys[i] = i;
			}
			return new SolutionTable.SolutionTableBuilderFactory() {
				@Override
				public SolutionTable.SolutionTableBuilder get() {
					return SolutionSequences.flowingTableBuilder(aKeys, true, theOrdered, mExecContext.getMemoryPool(), Long.MAX_VALUE, aMaxInOffHeap, mDefaultStorage);
				}
			};
		}

		private SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> getAppropriateSortedSequenceBuilder(final double theEstimatedCardinality, final SolutionComparator theSorted, final boolean theHasDuplicates) {
			long aCardinality = sanitizeCardinality(theEstimatedCardinality, mMaxCardinality);

			// Sorting reserves twice the heap estimate of the other choosers. Example: an estimate
			// of 1,000 units becomes a request for 2,000.
			long aRequiredHeap = 2L * Solutions.estimatedHeapUsage(aCardinality, mPlan.getVarInfo().getNumVariables());
			long aMaxInMem = Long.MAX_VALUE;
			long aMaxInOffHeap = mEnableUnsafe
			                     ? Long.MAX_VALUE
			                     : 0L;

			if (mAvailableHeap.allocate(aRequiredHeap)) {
				return new SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder>() {
					@Override
					public SolutionSequence.SortedBuilder get() {
						// In-heap sorted sequences use the given comparator, which orders on the
						// single sort key.
						return ArraySolutionSequence.builder(theSorted);
					}
				};
			}
			else {
				return new SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder>() {
					@Override
					public SolutionSequence.SortedBuilder get() {
						return SolutionSequences.flowingSortedBuilder(theSorted, theHasDuplicates, mExecContext.getMemoryPool(), Long.MAX_VALUE, aMaxInOffHeap, mDefaultStorage);
					}
				};
			}
		}

		/**
		 * The plain sequence chooser is used by the merge and loop joins and by the n-ary merge
		 * join.
		 */
		private SolutionSequence.BuilderFactory<?> getAppropriateSequenceBuilder(final double theEstimatedCardinality) {
			long aCardinality = sanitizeCardinality(theEstimatedCardinality, mMaxCardinality);
			long aRequiredHeap = Solutions.estimatedHeapUsage(aCardinality, mPlan.getVarInfo().getNumVariables());
			long aMaxInMem = Long.MAX_VALUE;
			long aMaxInOffHeap = mEnableUnsafe
			                     ? Long.MAX_VALUE
			                     : 0L;

			if (mAvailableHeap.allocate(aRequiredHeap)) {
				return LinkedSolutionSequence.factory();
			}
			else {
				return new SolutionSequence.BuilderFactory<SolutionSequence.Builder>() {
					@Override
					public SolutionSequence.Builder get() {
						return SolutionSequences.flowingBuilder(mExecContext.getMemoryPool(), Long.MAX_VALUE, aMaxInOffHeap, mDefaultStorage);
					}
				};
			}
		}

		private SolutionTable.SolutionTableBuilderFactory getAppropriateTableBuilder(final double theEstimatedCardinality, final int[] theJoinIndexes) {
			long aCardinality = sanitizeCardinality(theEstimatedCardinality, mMaxCardinality);
			// Width here is the execution context's solutionSize, unlike the other choosers, which
			// use the plan's variable count.
			long aRequiredHeap = Solutions.estimatedHeapUsage(aCardinality, mExecContext.solutionSize());
			long aMaxInMem = Long.MAX_VALUE;
			long aMaxInOffHeap = mEnableUnsafe
			                     ? Long.MAX_VALUE
			                     : 0L;

			if (mAvailableHeap.allocate(aRequiredHeap)) {
				return new SolutionTable.SolutionTableBuilderFactory() {
					@Override
					public SolutionTable.SolutionTableBuilder get() {
						// Each get() makes a new in-heap hash table over the given join columns.
						return new MemoryHashJoinTable(theJoinIndexes);
					}
				};
			}
			else {
				return new SolutionTable.SolutionTableBuilderFactory() {
					@Override
					public SolutionTable.SolutionTableBuilder get() {
						return SolutionSequences.flowingTableBuilder(theJoinIndexes, false, false, mExecContext.getMemoryPool(), Long.MAX_VALUE, aMaxInOffHeap, mDefaultStorage);
					}
				};
			}
		}

		@Override
		public void visit(final MaterialisationPlanNode theNode) {

			// Looks the operator up by the argument's identity hash. On the first visit the
			// argument is translated and wrapped; later visits with the same argument object
			// return that same operator.
			MaterialisationOp aExecOp = mMaterialisationOpMap.get(System.identityHashCode(theNode.getArg()));
			if (aExecOp == null) {
				theNode.getArg().accept(this);
				mMaterialisationOpMap.put(System.identityHashCode(theNode.getArg()), aExecOp = new MaterialisationOp(mExecContext, mOp, LinkedSolutionSequence.builder()));
			}

			mOp = aExecOp;
		}

		@Override
		public void visit(final ReusePlanNode theNode) {

			MaterialisationPlanNode aSource = theNode.getSource();

			// A ReusePlanNode may be reached before its source. In that case the source is
			// translated here, which also fills the map entry.
			MaterialisationOp aSourceExec = mMaterialisationOpMap.get(System.identityHashCode(aSource.getArg()));
			if (aSourceExec == null) {
				// We haven't seen this materialization before. So, we first have to translate it.

				aSource.accept(this);
				aSourceExec = (MaterialisationOp) mOp;
				mMaterialisationOpMap.put(System.identityHashCode(aSource.getArg()), aSourceExec);
			}

			// The reuse operator reads from the shared materialisation and renames variables
			// through the node's mapping.
			mOp = new ReuseSolutionsOp(mExecContext, aSourceExec, theNode.getVarMapping());
		}

		@Override
		public void visit(final DescribePlanNode theNode) {

			// A static strategy needs no child operator; the statements come straight from the
			// strategy.
			if (theNode.getDescribeStrategy() instanceof StaticDescribeStrategy) {
				mOp = StaticDescribeOperator.create(mExecContext, theNode);
			}
			else {
				currentParent(theNode);
				theNode.getArg().accept(this);
				Operator aOp = mOp;
				resetParent();

				// The first four variables, in getAllVars iteration order, are passed to the
				// describe operator. The node must therefore have at least four variables.
				Iterator<Integer> aVars = theNode.getAllVars().iterator();
				mOp = new DescribeOperatorImpl(mExecContext,
				                               aOp,
				                               theNode.getDescribeStrategy(),
				                               theNode.getActiveGraph(),
				                               aVars.next(),
				                               aVars.next(),
				                               aVars.next(),
				                               aVars.next());
			}

		}

		@Override
		public void visit(final BGPIndexPlanNode theNode) {
			// BGP index nodes are not supported by this translator, and the exception escapes the
			// walk directly.
			throw new UnsupportedOperationException();
		}

		@Override
		public void visit(final NaryJoinPlanNode theNode) {
			switch (theNode.getJoinType()) {
				case Merge: {
					// Only merge n-ary joins are built, with a buffer sized at a thousandth of the
					// estimate. For example, 2,000,000 becomes 2,000.
					SolutionSequence.BuilderFactory<?> aListBuilder = getAppropriateSequenceBuilder(theNode.getCardinality() / 1000.0);

					mOp = new NaryMergeJoinOp(translateChildren(theNode), theNode.getJoinKey(), mPlan.getVarInfo().getNumVariables(), aListBuilder);
					break;
				}
				default:
					throw new IllegalArgumentException("Only support n-ary merge joins at the moment");
			}
		}

		/**
		 * Children are translated in array order, and each mOp is captured right after its visit,
		 * before the next child overwrites it.
		 */
		private Operator[] translateChildren(final NaryPlanNode theNode) {
			PlanNode[] aChildren = theNode.getChildNodes();
			Operator[] aExecutableChildren = new Operator[aChildren.length];

			for (int i = 0; i < aChildren.length; i++) {
				aChildren[i].accept(this);

				aExecutableChildren[i] = mOp;
			}
			return aExecutableChildren;
		}
	}

	/**
	 * Produces one solution per statement from a fixed iterator, unsorted and with no input
	 * operator.
	 */
	private static class StaticDescribeOperator extends AbstractOperator implements DescribeOperator {
		private final int mContext;

		private final int mObject;

		private final int mPredicate;

		private final int mSubject;

		private final Iterator<Statement> mIter;

		private final Solution mSolution;

		private StaticDescribeOperator(final ExecutionContext theConn, final Iterator<Statement> theIter, final int theSubj, final int thePred, final int theObj, final int theContext) {
			super(theConn, SortType.UNSORTED);
			mIter = theIter;
			mSolution = theConn.newSolution();
			mSubject = theSubj;
			mPredicate = thePred;
			mObject = theObj;
			mContext = theContext;
		}

		public static StaticDescribeOperator create(final ExecutionContext theConn, final DescribePlanNode theNode) {
			// Only a static strategy may be described with null arguments, as done below.
			Preconditions.checkArgument(theNode.getDescribeStrategy() instanceof StaticDescribeStrategy, "Cannot create a static describe without a static describe strategy");

			try {
				// The variables are taken as subject, predicate, object and context, in iteration
				// order.
				Iterator<Integer> aVars = theNode.getAllVars().iterator();
				// A static strategy is described with null arguments. Any DrasatorException is
				// turned into an AssertionError, so this path expects none.
				return new StaticDescribeOperator(theConn, theNode.getDescribeStrategy().describe(null, null, null).iterator(), aVars.next(), aVars.next(), aVars.next(), aVars.next());
			} catch (DrasatorException e) {
				throw new AssertionError();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Solution computeNext() throws OperatorException {
			// Each call turns the next statement into a solution until the iterator runs out.
			if (mIter.hasNext()) {
				return setSolution(mIter.next());
			}
			else {
				return endOfData();
			}
		}

		/**
		 * Each term is added to the mappings dictionary first so it has an ID to write into its
		 * slot.
		 */
		private Solution setSolution(final Statement theNext) throws OperatorException {
			getMappings().add(theNext.getSubject());
			getMappings().add(theNext.getPredicate());
			getMappings().add(theNext.getObject());

			mSolution.set(mSubject, getMappings().getID(theNext.getSubject()));
			mSolution.set(mPredicate, getMappings().getID(theNext.getPredicate()));
			mSolution.set(mObject, getMappings().getID(theNext.getObject()));

			// A context slot of -1 means the describe output has no context variable. mSolution is
			// the same object for every row, and the context slot is cleared when the statement
			// has no context.
			if (mContext != -1) {
				if (theNext.getContext() != null) {
					getMappings().add(theNext.getContext());
					mSolution.set(mContext, getMappings().getID(theNext.getContext()));
				}
				else {
					mSolution.set(mContext, 0);
				}
			}

			// The same Solution object is returned for every row, so a caller that keeps a row
			// must copy it before asking for the next one.
			return mSolution;
		}

		@Override
		public Operator getArg() {
			// There is no input, so a new EmptyOp stands as the argument for visitors.
			return new EmptyOp();
		}

		@Override
		public void accept(final OperatorVisitor theVisitor) {
			theVisitor.visit(this);
		}
	}

	/**
	 * Evaluates EXISTS over a single triple pattern with one index lookup per solution instead of
	 * running a subquery.
	 */
	private final static class ExecutableLookupExists extends AbstractValueProvider {

		private final ScanNode mNode;
		private final ExecutionContext mExecutionContext;

		private ExecutableLookupExists(final ExecutionContext theExecutionContext, final ScanNode theNode) {
			mNode = theNode;
			mExecutionContext = theExecutionContext;
		}

		@Override
		public String toString() {
			String aValue = PlanUtil.toString(mNode).trim();
			return "Exists { " + aValue + (aValue.contains("\n") ? "\n" : " ") + "}";
		}

		@Override
		public Value get() throws ValueProviderException {

			// Each position uses the pattern's constant index when the pattern binds it, or
			// otherwise the current solution's value for that variable's name.
			long s = (mNode.getSubject().hasValue()) ? mNode.getSubject().getIndex() : getSolution().getIndex(mNode.getSubject().getName());
			long p = (mNode.getPredicate().hasValue()) ? mNode.getPredicate().getIndex() : getSolution().getIndex(mNode.getPredicate().getName());
			long o = (mNode.getObject().hasValue()) ? mNode.getObject().getIndex() : getSolution().getIndex(mNode.getObject().getName());
			// Starts from the node's named graphs. A non-zero constant context replaces them, or
			// failing that a non-zero solution binding for the context variable does.
			long[] contexts = mNode.getNamedGraphs();
			if (mNode.getContext() != null) {
				if (mNode.getContext().getIndex() != 0) {
					contexts = new long[] { mNode.getContext().getIndex() };
				}
				else if (getSolution().getIndex(mNode.getContext().getName()) != 0) {
					contexts = new long[] { getSolution().getIndex(mNode.getContext().getName()) };
				}
			}
			// Only whether a first match exists is tested, so at most one index entry is read.
			boolean aResult = Indexes.find(mExecutionContext.getReader(), s, p, o, contexts).hasNext();

			return (aResult) ? Values.TRUE : Values.FALSE;
		}

		@Override
		public ValueProvider copy() {
			// The copy shares the same scan node and context, and keeps no per-call state.
			return new ExecutableLookupExists(mExecutionContext, mNode);
		}

		/**
		 * Empty, so expression visitors such as InitializeFunctions do not walk into the subquery.
		 */
		@Override
		public void accept(final ValueProviderVisitor theVisitor) {}

		@Override
		public void replaceChildNode(final ValueProvider theOldChild, final ValueProvider theNewChild) {}
	}

	/**
	 * Runs an arbitrary EXISTS subquery for each solution. It is a non-static inner class, and it
	 * caches the optimized plan in mOptimized between calls.
	 */
	private final class ExecutableExists extends AbstractValueProvider {

		private final PlanNode mNode;
		private PlanNode mOptimized = null;
		private final ExecutionContext mExecutionContext;
		private final PlanVarInfo mRootInfo;

		private ExecutableExists(final ExecutionContext theExecutionContext, final PlanNode theNode, final PlanVarInfo theRootInfo) {
			// The subquery is wrapped in a slice with offset 0 and limit 1, since one solution is
			// enough to answer EXISTS.
			mNode = PlanNodes.slice().offset(0L).limit(1L).arg(theNode).build();
			mExecutionContext = theExecutionContext;
			mRootInfo = theRootInfo;
		}

		@Override
		public String toString() {
			String aValue = PlanUtil.toString(mNode).trim();
			return "Exists { " + aValue + (aValue.contains("\n") ? "\n" : " ") + "}";
		}

		@Override
		public Value get() throws ValueProviderException {
			Map<Integer, Variable> aMap = Maps.newHashMap();

			// Every slot with a non-zero index becomes a constant. For example, slot 2 holding
			// index 57 maps to Variable(2, value, 57).
			for (int i = 0; i < getSolution().size(); i++) {
				long l = getSolution().getIndex(i);
				if (l != 0) {
					aMap.put(i, new Variable(i, getSolution().get(i), l));
				}
			}

			BindVarsToConstants aVisitor = new BindVarsToConstants(aMap);

			// Only the first call optimizes. It binds the current solution's values as constants
			// and then runs the default pipeline without the ConstantOptimize pre-stage and the
			// BGPIndex post-stage. If a DrasatorException occurs, the cached plan is cleared and
			// the error is reported. Later calls reuse the cached plan, apply the new
			// bindings and reset the sort types, but do not optimize again.
			if (mOptimized == null) {
				// The first call rewrites the sliced subquery from mNode, binding the current
				// values as constants.
				mOptimized = TransformingPlanNodeVisitor.transform(mNode, aVisitor);
				try {
					final OptimizationPipeline.OptimizationPipelineBuilder aPipeline = OptimizationPipeline._default();
					aPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization).remove("ConstantOptimize");
					try {
						aPipeline.builderForStage(OptimizationPipeline.Stage.PostOptimization).remove("BGPIndex");
					}
					catch (IllegalArgumentException theE) {
						// this might not exist - but no big deal if it doesn't!
					}
					mOptimized = aPipeline.build().execute(mExecutionContext.getReader(), mOptimized, PlanVarInfo.create(mOptimized)).getNode();

					mOptimized = PlanUtil.setUniqueSortTypes(mOptimized, mExecutionContext.getReader());
				} catch (final DrasatorException e) {
					mOptimized = null;
					throw new ValueProviderException("There was an exception optimizing the exists subquery");
				}
			}
			else {
				mOptimized = TransformingPlanNodeVisitor.transform(mOptimized, aVisitor);
				mOptimized = PlanUtil.setUniqueSortTypes(mOptimized, mExecutionContext.getReader());
			}

			Iteration<Solution, ExecutionException> aIter = null;

			try {
				// Runs the rewritten plan with the root plan's variable info, so slot numbers
				// match the outer query.
				aIter = mExecutionContext.exec(Plan.create(mOptimized, mRootInfo), false);

				if (aIter.hasNext()) {
					return Values.TRUE;
				}
				else {
					return Values.FALSE;
				}
			} catch (ExecutionException e) {
				throw new ValueProviderException("There was an exception executing the exists subquery");
			} finally {
				// The iteration is closed on every path, including after an early return or an
				// exception.
				Iterations.closeQuietly(aIter);
			}
		}

		@Override
		public ValueProvider copy() {
			// The copy unwraps the slice so the constructor does not nest a second one. The new
			// instance starts with no cached plan.
			return new ExecutableExists(mExecutionContext, ((UnaryPlanNode) mNode).getArg(), mRootInfo);
		}

		@Override
		public void accept(final ValueProviderVisitor theVisitor) {}

		@Override
		public void replaceChildNode(final ValueProvider theOldChild, final ValueProvider theNewChild) {}
	}

	/**
	 * Supplies the three storage-tier builders a GracefullyFlowAcrossStorageBuilder moves between.
	 * All three order by the same OrderBy list and dictionary.
	 */
	private final static class FlowingOrderedSequenceBuilder extends SolutionSequences.GracefullyFlowAcrossStorageBuilder<SolutionSequence.Builder, SolutionSequence> implements SolutionSequence.Builder {

		private final MemoryPool mMemoryPool;
		private final MappingDictionary mMappingDictionary;
		private final List<OrderBy> mOrdering;
		private final boolean mDuplicates;

		protected FlowingOrderedSequenceBuilder(final MemoryPool theMemoryPool, final MappingDictionary theDictionary, final List<OrderBy> theOrdering, final boolean theDuplicates, final long theMaxInMemory, final long theMaxOffHeap, final SolutionSequences.Storage theStorage) {
			super(theMaxInMemory, theMaxOffHeap, theStorage);
			mMemoryPool = theMemoryPool;
			mMappingDictionary = theDictionary;
			mDuplicates = theDuplicates;
			mOrdering = theOrdering;
			// init() runs only after every field the three builder methods read has been assigned.
			init();
		}

		@Override
		protected SolutionSequence.Builder memoryBuilder() {
			return OrderedSolutionSequence.builder(mMappingDictionary, mOrdering);
		}

		@Override
		protected SolutionSequence.Builder offHeapBuilder() {
			return new OffHeapOrderableSolutionSequenceBuilder(mMappingDictionary, mOrdering, mMemoryPool);
		}

		@Override
		protected SolutionSequence.Builder diskBuilder() {
			// The disk tier sorts with an OrderByComparator over the same ordering and honours the
			// duplicates flag.
			return SortedDiskSolutionSequence.builder(new OrderByComparator(mOrdering, mMappingDictionary), mDuplicates);
		}
	}

	/**
	 * Estimates the memory a plan will need by visiting its nodes and adding heap and off-heap
	 * estimates for the buffering ones. Both totals only grow.
	 */
	private final static class EstimateMaxMemoryFootprint extends BasePlanNodeVisitor {

		/**
		 * Fixed heap cost added for each node passed to defaultVisit.
		 */
		private static final int OPERATOR_HEAP_OVERHEAD = 33;
		/**
		 * Cardinalities are clamped to 100,000,000 before the per-solution estimates are applied.
		 */
		private static final long DEFAULT_CUTOFF = (long) 1E8;

		private final long mCutoff;
		private final int mWidth;
		private long mEstimatedHeapSize = 0;
		private long mEstimatedOffHeapSize = 0;

		private EstimateMaxMemoryFootprint(final int theWidth) {
			this(theWidth, DEFAULT_CUTOFF);
		}

		private EstimateMaxMemoryFootprint(final int theWidth, final long theArbitraryCutoff) {
			mWidth = theWidth;
			mCutoff = theArbitraryCutoff;
		}

		public long getEstimatedHeapSize() {
			return mEstimatedHeapSize;
		}

		public long getEstimatedOffHeapSize() {
			return mEstimatedOffHeapSize;
		}

		@Override
		protected void defaultVisit(final PlanNode theNode) {
			mEstimatedHeapSize += OPERATOR_HEAP_OVERHEAD;
		}

		@Override
		public void visit(final GroupPlanNode theNode) {
			super.visit(theNode);

			// Grouping buffers its whole estimated output.
			estimateMemoryForCardinality(sanitizeCardinality(theNode.getCardinality(), mCutoff));
		}

		@Override
		public void visit(final JoinPlanNode theNode) {
			super.visit(theNode);

			switch (theNode.getJoinType()) {
				case Hash:
					// A hash join counts the side it hashes, the left for LeftHashedOuter and the
					// right otherwise, at 1.25 times the base estimate. A loop join counts the
					// right side once, and a merge join adds nothing.
					if (theNode.getOuterType() == OuterType.LeftHashedOuter) {
						estimateMemoryForCardinality(sanitizeCardinality(theNode.getLeft().getCardinality(), mCutoff), 1.25);
					}
					else {
						estimateMemoryForCardinality(sanitizeCardinality(theNode.getRight().getCardinality(), mCutoff), 1.25);
					}
					break;
				case Loop:
					estimateMemoryForCardinality(sanitizeCardinality(theNode.getRight().getCardinality(), mCutoff));
					break;
				default:
					break;
			}
		}

		@Override
		public void visit(final NaryJoinPlanNode theNode) {
			super.visit(theNode);

			estimateMemoryForCardinality(sanitizeCardinality(theNode.getCardinality(), mCutoff));
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			super.visit(theNode);

			estimateMemoryForCardinality(sanitizeCardinality(theNode.getCardinality(), mCutoff));
		}

		@Override
		public void visit(final SortPlanNode theNode) {
			super.visit(theNode);

			// The factor of 2.0 matches the doubled heap request made when choosing a sorted
			// builder.
			estimateMemoryForCardinality(sanitizeCardinality(theNode.getCardinality(), mCutoff), 2.0);
		}

		private void estimateMemoryForCardinality(final long theCardinality) {
			mEstimatedHeapSize += Solutions.estimatedHeapUsage(theCardinality, mWidth);
			mEstimatedOffHeapSize += Solutions.estimatedNonHeapUsage(theCardinality, mWidth);
		}

		private void estimateMemoryForCardinality(final long theCardinality, final double theOverhead) {
			// The scaled estimate is added and then truncated. Example: a current total of 0 and a
			// base estimate of 1,000 with overhead 1.25 leave 1,250.
			mEstimatedHeapSize = (long) (mEstimatedHeapSize + Solutions.estimatedHeapUsage(theCardinality, mWidth) * theOverhead);
			mEstimatedOffHeapSize = (long) (mEstimatedOffHeapSize + Solutions.estimatedNonHeapUsage(theCardinality, mWidth) * theOverhead);
		}

		@Override
		public void visit(final ModifyPlanNode theNode) {
			super.visit(theNode);

			// An update that modifies data buffers the solutions of its WHERE pattern.
			estimateMemoryForCardinality(sanitizeCardinality(theNode.getWhere().getCardinality(), mCutoff));
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			super.visit(theNode);

			estimateMemoryForCardinality(sanitizeCardinality(theNode.getCardinality(), mCutoff));
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			super.visit(theNode);

			// The first EXISTS subquery found in the condition is visited too, so its operators
			// count toward the totals.
			FindResult<Exists> aResult = ValueProviders.find(theNode.getCondition(), ValueProviders.is(Exists.class));

			if (aResult.isFound()) {
				aResult.get().getNode().accept(this);
			}
		}
	}

	/**
	 * -1 marks an unknown estimate and maps to the maximum. Any other value is truncated and
	 * clamped: 2.7 with a maximum of 10 gives 2, and 1E12 with a maximum of 1,000 gives 1,000.
	 */
	private static long sanitizeCardinality(final double theCardinality, final long theMaxCardinality) {
		if (theCardinality == -1) return theMaxCardinality;

		return Math.min((long) theCardinality, theMaxCardinality);
	}

	/**
	 * Shared single-instance visitor that calls initializeFunction on every function node it
	 * reaches in an expression.
	 */
	private final static class InitializeFunctions extends BaseValueProviderVisitor {

		private static InitializeFunctions INSTANCE = new InitializeFunctions();

		/**
		 * Returns the same expression it was given, after initializing it in place. A null input
		 * is returned as null.
		 */
		public static ValueProvider initialize(final ValueProvider theExpr) {
			if (theExpr != null) {
				theExpr.accept(INSTANCE);
			}
			return theExpr;
		}

		@Override
		public void visit(final FunctionProvider theExpr) {
			// Children are visited first, so nested functions are initialized before the function
			// that contains them.
			super.visit(theExpr);
			theExpr.initializeFunction();
		}
	}
}
