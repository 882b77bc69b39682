/*
 * Turns an optimized query plan tree into a tree of executable operators. translate first settles
 * the lazy-solutions setting: a LAZY_IDS hint on a root HintNode wins, and with no hint the flag
 * is switched off when OptimizerUtil says the plan cannot be evaluated lazily. A new
 * TranslateVisitor then walks the plan depth-first. Each visit translates its children first and
 * leaves its own operator in the shared mOp field, which the parent reads and wraps. Errors raised
 * inside visits are stored and rethrown after the walk, and materialised subplans are shared
 * through an identity-keyed map so that reuse nodes point at one operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Copyables;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AllNodesPlanNode;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindJoinPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.DuplicatesChecker;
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
import com.selrobex.drasator.plan.UnnestPlanNode;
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
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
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
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.google.common.base.Preconditions;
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
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state beyond the static logger; every translate call builds its own
 * TranslateVisitor, so visitor fields are never shared between calls.
 */
@Singleton
public final class DefaultTranslator implements Translator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTranslator.class);

	/**
	 * Takes no dependencies; the constructor exists only so the injector can create the singleton.
	 */
	@Inject
	DefaultTranslator() {
	}

	/**
	 * Returns the operator tree for the plan, possibly under a rebuilt context. With
	 * LAZY_SOLUTIONS true and a hint of OFF, the context is copied with the flag set to false.
	 * With a hint that matches the current flag, the caller's context is kept unchanged. With no
	 * hint and the flag already false, the context is also kept, even when the plan could be
	 * evaluated lazily.
	 */
	@Override
	public Operator translate(final ExecutionContext theExecContext, final Plan thePlan) throws TranslateException {

		ExecutionContext execCxt = theExecContext;
		// Lazy solutions means that an ID is looked up only if it might be returned.
		boolean sysProp = execCxt.get(ExecutionContext.LAZY_SOLUTIONS);
		// If a hint for the Lazy IDs toggle was set, turn laziness on/off accordingly (but only if the current setting
		// differs from the hint)
		Toggle hintValue = useLazySolutions(thePlan.getNode());
		if (hintValue != null) {
			boolean hintOn = hintValue==Toggle.ON;
			// The builder is used only when the hint disagrees, so the caller's context object is
			// reused whenever it already matches.
			if (sysProp != hintOn) {
				execCxt = execCxt.toBuilder().set(ExecutionContext.LAZY_SOLUTIONS, hintOn).build();
			}
		} else if (sysProp && !OptimizerUtil.useLazySolutions(thePlan.getNode())) {
			// No hint was given, but the plan cannot be evaluated lazily, so the lazy evaluation flag is turned off.
			execCxt = execCxt.toBuilder().set(ExecutionContext.LAZY_SOLUTIONS, false).build();
		}
		// The visitor receives the possibly rebuilt context, so every operator it creates sees the
		// resolved laziness flag.
		return new DefaultTranslator.TranslateVisitor(execCxt, thePlan).translate();
	}
	
	/**
	 * If a lazy ID hint is set on the root node, returns its value, which determines whether solutions are processed
	 * eagerly or lazily. Otherwise returns null.
	 */
	private Toggle useLazySolutions(final PlanNode root) {
		// the hint is only looked for on the root node; if it is not there, null is returned and nothing is done.
		if (root instanceof HintNode){
			// A HintNode without the LAZY_IDS hint also yields null through the default argument,
			// which makes translate fall back to the system setting.
			return Hints.getHintValue((HintNode)root, CoreHints.LAZY_IDS, null);
		}
		return null;
	}

	/**
	 * Visitor that performs the translation.
	 */
	private static class TranslateVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {
		
		/**
		 * Visit methods cannot throw TranslateException, so failures are recorded here and thrown
		 * by translate(PlanNode) once accept returns. A later failure replaces an earlier one.
		 */
		private Optional<TranslateException> mException = Optional.empty();
		
		/**
		 * The whole plan being translated; its variable info and query dataset are passed to
		 * service, path, EXISTS, modify and merge-join operators.
		 */
		private final Plan mPlan;
		
		/**
		 * Partially built tree
		 */
		private Operator mOp;
		
		/**
		 * Mapping from the identity hash codes of materialised plan nodes to their exec nodes
		 */
		private final Map<Integer, MaterialisationOp> mMaterialisationOpMap = Maps.newHashMap();
		
		/**
		 * Operators to run before the translated root; if any, the result is wrapped in a pipeline operator
		 */
		private final LinkedHashSet<Operator> mOperatorsToBeExecuted = Sets.newLinkedHashSet();
		
		/**
		 * The execution context
		 */
		private ExecutionContext mExecContext;
		
		/**
		 * Convenience field: the provider of solution sequences; this is also accessible from the execution context
		 */
		private final SolutionSequenceProvider mSolutionSequenceProvider;

		/**
		 * Centrally specified 'standard' memory options for all operators
		 */
		private final MemoryOptions mStandardMemoryOptions = MemoryOptions.standard();

		/**
		 * Whether to disable/cache certain expensive operations for Loop-joins.
		 */
		private boolean mReset = false;

		/**
		 * Expression visitor that prepares functions in filter, bind and join conditions; its
		 * literal comparator is chosen from the connection in the constructor.
		 */
		private InitializeFunctions mInitializeFunctions;

		/**
		 * Set once a PathPlanNode is visited and never cleared. A projection's argument is visited
		 * before the projection itself, so projections above a path node see true and get wrapped
		 * in PathPropagationOp.
		 */
		private boolean mPathQuery = false;
		
		/**
		 * Predicate over plan nodes; makeDistinct inserts a GroupifyOp only when it accepts the
		 * DISTINCT argument.
		 */
		private final Predicate<PlanNode> mDuplicates;

		/**
		 * Reads the solution sequence provider and the reader from the context. The
		 * EXTENDED_COMPARISON connection property selects the EXTENDED literal comparator, and the
		 * SPEC comparator otherwise.
		 */
		TranslateVisitor(ExecutionContext theContext, Plan thePlan) throws TranslateException{
			mExecContext = theContext;
			mOperatorsToBeExecuted.clear();
			mPlan = thePlan;
			mSolutionSequenceProvider = theContext.getSolutionSequenceProvider();
			boolean isExtendedComparison = theContext.getConnection().getConnectionProperties().is(ConnectionContext.EXTENDED_COMPARISON);
			LiteralComparator aLiteralComparator = isExtendedComparison ? LiteralComparator.EXTENDED : LiteralComparator.SPEC;
			mInitializeFunctions = new InitializeFunctions(aLiteralComparator);
			mDuplicates = new DuplicatesChecker(theContext.getReader(), theContext.getCachedActiveGraph());
		}
		
		/**
		 * Runs the function-initialising visitor over the expression and returns the same
		 * instance, so callers can wrap a constraint in one expression. A null constraint, as on a
		 * join without a condition, passes through unchanged.
		 */
		public Expression initializeFunctions(final Expression theExpr) {
			if (theExpr != null) {
				theExpr.accept(mInitializeFunctions);
			}
			return theExpr;
		}

		/**
		 * Appends the translated root last to the insertion-ordered set, so in a PipelineOp it
		 * follows every operator queued before it. With nothing queued, the root is returned
		 * directly.
		 */
		Operator translate() throws TranslateException {
			Operator aOperator = translate (mPlan.getNode());
			if (mOperatorsToBeExecuted.isEmpty()) {
				return aOperator;
			} else {
				mOperatorsToBeExecuted.add(aOperator);
				return new PipelineOp(mOperatorsToBeExecuted);
			}
		}
		
		/**
		 * Returns -1, meaning no estimate, when the cardinality is unknown or its accuracy
		 * compares greater than MOSTLY_ACCURATE. Otherwise it passes the value and accuracy on to
		 * the clipping overload.
		 */
		private long sanitizeCardinality(final Cardinality theCardinality){
			// if the cardinality accuracy is not good enough, don't return it
			if (theCardinality.isKnown() && theCardinality.accuracy().compareTo(Accuracy.MOSTLY_ACCURATE) <= 0) {
				return sanitizeCardinality((long)theCardinality.value(), theCardinality.accuracy());
			} else {
				return -1;
			}
		}

		/**
		 * An estimate above ten times the reader's estimated size is clipped to that size. For
		 * example, with 1,000,000 items in the database, 50,000,000 exceeds 10,000,000 and becomes
		 * 1,000,000. An estimate below 10,000 whose accuracy compares greater than MOSTLY_ACCURATE
		 * is raised to 10,000. Anything else is returned unchanged.
		 */
		private long sanitizeCardinality(final long theCardinality, final Accuracy theAccuracy) {
			final int LOW_THRESHOLD = 10_000;
			if (theCardinality > 10*mExecContext.getReader().estimatedSize()) {
				// if the cardinality exceeds ten times the number of items in the database,
				// then we clip the cardinality to db size
				return mExecContext.getReader().estimatedSize();
			} else if (theCardinality < LOW_THRESHOLD && theAccuracy.compareTo(Accuracy.MOSTLY_ACCURATE) > 0) {
				// if the estimate has low accuracy, then use a minimum estimate for safety
				return LOW_THRESHOLD;
			} else {
				return theCardinality;
			}
		}

		/**
		 * Clears mOp first, so a node that only records an error leaves null rather than a stale
		 * operator. That error is then thrown in place of a result.
		 */
		private Operator translate(final PlanNode thePlanNode) throws TranslateException {
			mOp = null;
	
			thePlanNode.accept(this);
			if (mException.isPresent()) {
				throw mException.get();
			}
			return mOp;
		}
		
		/**
		 * Both children write mOp, so afterwards mOp holds only the right child's operator. The
		 * join visits below capture mOp between the two accepts instead.
		 */
		protected void binaryVisit(final BinaryPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			theNode.getRight().accept(this);
			resetParent();
			if (mException.isPresent() && mOp == null) {
				mOp = new EmptyOp(mExecContext);
			}
		}
		
		/**
		 * Marks this node as the current parent while its argument is visited. If a failure left
		 * mOp null, an EmptyOp is put in its place so that the wrapping operator built next still
		 * receives an input.
		 */
		protected void unaryVisit(final UnaryPlanNode theNode) {
			currentParent(theNode);
			if (theNode.getArg()!=null) {
				theNode.getArg().accept(this);
			}
			resetParent();
			if (mException.isPresent() && mOp == null) {
				mOp = new EmptyOp(mExecContext);
			}
		}
		
		/**
		 * Builds a GroupOp over the translated argument. The output keeps all of the argument's
		 * variables, and the aggregated-sequence factory is sized from sanitized estimates of
		 * entries and keys.
		 */
		@Override
		public void visit(final GroupPlanNode theNode) {
			unaryVisit(theNode);

			// The operator and the factory work on the map returned by Copyables.copy, not on the
			// node's own aggregate map.
			Map<Integer,Aggregate> aAggregates = Copyables.copy(theNode.getAggregates());
			
			// We always return the vars of the arg solution sequence, not only the group by vars
			Set<Integer> aArgVars = theNode.getArg().getAllVars();
			SolutionFactory<?> aSolutionFactory = mExecContext.getSolutionFactory().variables(aArgVars);
			
			int[] aGroupByVars = Ints.toArray(theNode.getGroupVars());
			
			Cardinality aArgCardinality = theNode.getArg().getCardinality();
			final int aArgSortKey = theNode.getArg().getSortType().getSingleSortKey();
			// Input counts as sorted when the argument has a single sort key that is also a group
			// variable. For example, an argument sorted on variable 3 and grouped by {3,5} is
			// sorted input, and no entry estimate is made for it.
			final boolean aSortedInput = aArgSortKey >= 0 && theNode.getGroupVars().contains(aArgSortKey);
			// An entry estimate of -1, for sorted input or a rejected cardinality, carries through
			// to a key estimate of -1.
			final long aEstimatedEntries = aSortedInput ? -1 : sanitizeCardinality(theNode.getCardinality());
			// The key estimate is the argument's cardinality divided by this node's sanitized
			// cardinality. For example, 1,000,000 input rows and a node estimate of 1,000 give
			// 1,000, which is then sanitized again with the argument's accuracy. A node estimate that
			// is not positive, as for sorted input, gives -1.
			final long aEstimatedKeys = aEstimatedEntries <= 0 ? -1 : sanitizeCardinality(
				Cardinality.of(aArgCardinality.value() / aEstimatedEntries, aArgCardinality.accuracy()));

			// mOp.getVars() is evaluated before mOp is reassigned, so the factory gets the child
			// operator's variables. The two distinct filters are built without a size estimate
			// (-1).
			mOp = new GroupOp(mExecContext, mOp, aSolutionFactory,
			                  theNode.getGroupVars(), aAggregates,
			                  // operator for aggregated sequence internally used by GroupOp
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
			                  //unique operator for GroupOp
			                  mSolutionSequenceProvider.getDistinctSolutionsFilterFactory(aArgVars, 
			                                                                             theNode.getAssuredVars(),
			                                                                             aSolutionFactory, 
			                                                                             mStandardMemoryOptions, 
			                                                                             -1), 

			                  mSolutionSequenceProvider.getDistinctLongsFilterFactory(mStandardMemoryOptions, -1));
		}
		
		@Override
		public void visit(final ValuesPlanNode theNode) {
			// VALUES is a leaf; any operator left in mOp is replaced.
			mOp = new ValuesOp(mExecContext, theNode.getBindings());
		}

		@Override
		public void visit(final DistinctPlanNode theNode) {
			// makeDistinct may first wrap the argument in a GroupifyOp; DistinctOp is then applied
			// on top of the result.
			unaryVisit(theNode);
			makeDistinct(theNode.getArg());
			
			mOp = new DistinctOp(mExecContext, mOp);
		}
		
		/**
		 * Returns the one variable the node binds, or -1. More than one assured variable gives -1;
		 * exactly one variable in total gives that variable; a projection of exactly one variable
		 * gives that variable. For example, a projection of {x} over a node with variables {x,y}
		 * and assured {x} returns x.
		 */
		private int isSingleVarBound(final PlanNode theNode) {
			final int NO = -1;
			if (theNode.getAssuredVars().size() > 1)  {
				return NO;
			} else if (theNode.getAllVars().size() == 1) {
				return theNode.getAllVars().iterator().next();
			} else if (theNode instanceof ProjectionPlanNode) {
				final Collection<Integer> aProjectedVars = ((ProjectionPlanNode)theNode).getProjection().getProjectedVariables();
				return aProjectedVars.size() == 1 ? Iterables.getOnlyElement(aProjectedVars) : NO;
			}
			return NO;
 		}
		
		
		
		/**
		 * Does nothing when the duplicate predicate rejects the argument. When the input is simply
		 * sorted on the single bound variable, equal solutions are adjacent, and GroupifyOp is
		 * built without a filter factory. Otherwise it gets a distinct-solutions filter sized by
		 * the argument's sanitized cardinality.
		 */
		private void makeDistinct(final PlanNode theArg) {
			if (mDuplicates.test(theArg)) {
				final boolean aSorted = mOp.getSortType().isSimpleSorted();
				if (isSingleVarBound(theArg) == mOp.getSortType().getSingleSortKey() && aSorted) {
					mOp = new GroupifyOp(mExecContext, mOp);
				} else {
					mOp = new GroupifyOp(mExecContext, mOp, 
					                     mSolutionSequenceProvider.getDistinctSolutionsFilterFactory(theArg.getAllVars(),
					                                                                                theArg.getAssuredVars(),
					                                                                                mExecContext.getSolutionFactory(),
					                                                                                mStandardMemoryOptions,
					                                                                                sanitizeCardinality(theArg.getCardinality())));
				}
			}
		}

		@Override
		public void visit(final ReducedPlanNode theNode) {
			unaryVisit(theNode);
			// Note: we do not herein call makeDistinct(), which inserts GroupifyOp.  Reduced implies that distinctness
			// is not guaranteed, so we do not need to call groupify, which guarantees distinctness.
			mOp = new DistinctOp(mExecContext, mOp);
		}

		@Override
		public void visit(final SlicePlanNode theNode) {
			unaryVisit(theNode);
         
			// Offset and limit are taken from the node unchanged.
			mOp = new SliceOp(mExecContext, mOp, theNode.getOffset(), theNode.getLimit());
		}

		/**
		 * Multiplexed projections get ProjectionOp, other projections SingleProjectionOp. Once a
		 * path node has been seen, the projection must not be multiplexed, or checkArgument throws
		 * IllegalArgumentException, and the single projection is wrapped in a PathPropagationOp.
		 */
		@Override
		public void visit(final ProjectionPlanNode theNode) {
			unaryVisit(theNode);
			if (mPathQuery){
				// multiplexed projections are not expected in a path query
				Preconditions.checkArgument(!theNode.getProjection().isMultiplexed());
				mOp = new PathPropagationOp(mExecContext, new SingleProjectionOp(mExecContext, mOp, theNode.getProjection(),
				                                                                 theNode.getSortType()),
				                            theNode.getSortType());
			} else {
				mOp = theNode.getProjection().isMultiplexed() ?
				      new ProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType()) :
				      new SingleProjectionOp(mExecContext, mOp, theNode.getProjection(), theNode.getSortType());
			}
		}
		
		@Override
		public void visit(final ServicePlanNode theNode) {
			// A standalone SERVICE has no input operator; ServiceJoinPlanNode below builds the
			// same operator over a translated argument.
			mOp = new ServiceOperatorImpl(mExecContext, mPlan.getVarInfo(), theNode.getQuery(), theNode.isSilent());
		}

		@Override
		public void visit(final ScanNode theNode) {

			// Scans need a fixed sort type from the optimizer; an unoptimized scan fails here with
			// IllegalStateException.
			if (!theNode.getSortType().isFixed()) {
				throw new IllegalStateException("The scan's sort type is not set to a single value: "+theNode.getSortType()+", "+theNode+". Was the plan optimized before execution?");
			}

			QueryTerm aContext = theNode.getContext();
			// A constant context that names the default graph or a wildcard is dropped, so the
			// computed active graph decides which graphs are scanned.
			if (aContext!=null && aContext.isConstant() && Contexts.isDefaultGraphOrWildcard((Resource) aContext.getValue().value())) {
				aContext = null;
			}
			QueryTerm aSubject = theNode.getSubject();
			QueryTerm aPredicate = theNode.getPredicate();
			QueryTerm aObject = theNode.getObject();
			
			// The active graph is computed from the node's original context, not from the possibly
			// cleared aContext.
			long[] aTranslatedActiveGraph = PlanUtil.getActiveGraph(theNode.getScope(), 
			                                                        theNode.getContext(), 
			                                                        mExecContext.getCachedActiveGraph(), 
			                                                        mExecContext.getMappings());

			int aSortKey = theNode.getSortType().getSingleSortKey();
			IndexOrder aOrder = theNode.getOrder();
			
			// A missing index order, or an active graph with no entries, gives an EmptyOp and no
			// index is read.
			if (aOrder==null || aTranslatedActiveGraph.length==0) {
				mOp = new EmptyOp(mExecContext);
                          
			} else {
				if (aContext == null && !ID.isWildcard(aTranslatedActiveGraph) && aTranslatedActiveGraph.length == 1) {
					// a single non-wildcard active graph becomes a constant context term
					aContext = Expressions.constant(aTranslatedActiveGraph[0], mExecContext.getMappings());
				}
				// The scan kind picks the index operator; a node that is none of the four kinds
				// becomes a single solution with no variables.
				if (theNode.isTripleScan()) {
					mOp = new IndexScan(mExecContext, aOrder, aSortKey,
						                    aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph);
				} else if (theNode.isBinaryScan()) {
					mOp = new BinaryIndexScan(mExecContext, aOrder, aSortKey,
					                          aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph);
				} else if (theNode.isUnaryScan()) {
					mOp = new UnaryIndexScan(mExecContext, aOrder, aSortKey,
					                         aSubject, aPredicate, aObject, aContext, aTranslatedActiveGraph);
				} else if (theNode.isContextScan()) {
					mOp = new ContextIndexScan(mExecContext, aOrder, aContext, aTranslatedActiveGraph);
				} else {
					mOp = new SingletonOp(mExecContext,
					                      mExecContext.getSolutionFactory().variables(Collections.<Integer>emptySet()).newSolution());
				}
			}
		}			
	
		/**
		 * The right subtree is translated with mReset true, and operators that take the flag, such
		 * as the group's aggregated sequence factory, get it there. The saved value is restored
		 * afterwards, so the flag does not leak to siblings or to the parent.
		 */
		@Override
		public void visit(final NestedLoopJoinPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			boolean aReset = mReset;
			mReset= true;
			theNode.getRight().accept(this);
			mReset = aReset;
			Operator aRight = mOp;
			resetParent();
			mOp = createJoin(theNode, aLeft, aRight);
		}

		@Override
		public void visit(final BindJoinPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this); // only the left side is translated; the right plan node is passed to the join
			resetParent();
			// BindJoin gets the translated left operator together with the untranslated right plan
			// node.
			mOp = createJoin(theNode, mOp);
		}

		/**
		 * Left and right operators are captured one at a time, because each accept overwrites mOp.
		 */
		@Override
		public void visit(final MergeJoinPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			theNode.getRight().accept(this);
			Operator aRight = mOp;
			resetParent();
			mOp = createJoin(theNode, aLeft, aRight);
		}

		@Override
		public void visit(final MaterializedHashJoinPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			theNode.getRight().accept(this);
			Operator aRight = mOp;
			resetParent();

			// The hash table key is the set of variables the two sides share, and the right side's
			// sanitized cardinality is passed to size the table built from the right operator.
			mOp = createJoin(theNode, aLeft, aRight,
			                 OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()),
			                 sanitizeCardinality(theNode.getRight().getCardinality()));
		}

		@Override
		public void visit(final GraceHashJoinPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			theNode.getRight().accept(this);
			Operator aRight = mOp;
			resetParent();

			// Grace hash joins use the shared variables as keys; no cardinality estimate is
			// passed.
			mOp = createJoin(theNode, aLeft, aRight,
			                 OptimizerUtil.getCommonVars(theNode.getLeft(), theNode.getRight()));
		}

		/**
		 * Uses the same save, set and restore of mReset around the right subtree as the nested
		 * loop join.
		 */
		@Override
		public void visit(final DirectHashJoinPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			boolean aReset = mReset;
			mReset = true;
			theNode.getRight().accept(this);
			mReset = aReset;
			
			Operator aRight = mOp;
			resetParent();
			mOp = createJoin(theNode, aLeft, aRight);
		}
		
		@Override
		public void visit(final UnionPlanNode theNode) {
			currentParent(theNode);
			theNode.getLeft().accept(this);
         Operator aLeft = mOp;
         theNode.getRight().accept(this);
         Operator aRight = mOp;
         resetParent();
			final SortType sortType = theNode.getSortType();
			// The union keeps the sort type the optimizer assigned to the union node.
			mOp = new UnionOp(mExecContext, aLeft, aRight, sortType);
		}
         
		/**
		 * The hash table is keyed on variables assured on both sides, and the other shared
		 * variables are checked separately. For example, left vars {a,b,c} with assured {a,b} and
		 * right vars {a,c,d} with assured {a,d} give the key {a} and the non-assured shared
		 * variables [c].
		 */
		@Override
		public void visit(final MinusPlanNode theNode) {
			theNode.getLeft().accept(this);
			Operator aLeft = mOp;
			boolean aReset = mReset;
			mReset = true;

			theNode.getRight().accept(this);
			mReset = aReset;
			Operator aRight = mOp;

			// Determine the variables to be used as the key within the table
			Collection<Integer> aAssuredShared = Sets.intersection(theNode.getLeft().getAssuredVars(),
			                                                       theNode.getRight().getAssuredVars());
			Set<Integer> aRightNonAssured = Sets.difference(theNode.getRight().getAllVars(), theNode.getRight().getAssuredVars());
			int[] aNonAssuredShared = theNode.getLeft().getAllVars().stream()
				.filter(aRightNonAssured::contains)
				.mapToInt(v -> v)
				.toArray();

			// With no assured shared variables, an empty table builder factory is kept and no
			// table is keyed.
			SolutionTable.SolutionTableBuilderFactory aFactory = SolutionTables.emptyTableBuilderFactory();
			if (!aAssuredShared.isEmpty()) {
				int[] aSharedVars = Ints.toArray(aAssuredShared);

				aFactory = mSolutionSequenceProvider.getTableFactory(aSharedVars, aRight.getVars(),
				                                                     mExecContext.getSolutionFactory(), 
				                                                     mStandardMemoryOptions);
			}

			MinusPlanNode.Evaluation aEvaluation = theNode.getEvaluation();
			// With assertions enabled, a missing evaluation method fails here. Otherwise the
			// evaluation falls back to Loop when no variable is assured on both sides, and to
			// HashLookup when one is.
			if (aEvaluation == null) {
				LOGGER.warn("No evaluation method chosen for a MINUS operator, performance could be sub-optimal");
				assert false; // however, we throw if 'assert' is enabled
				if (aAssuredShared.isEmpty()) {
					aEvaluation = MinusPlanNode.Evaluation.Loop;
				} else {
					aEvaluation = MinusPlanNode.Evaluation.HashLookup;
				}
			}

			// SortedHashLookup requires compatible sort types on both sides and uses the left
			// single sort key. Loop compares on every variable the two sides share, assured or
			// not.
			switch(aEvaluation) {
				case SortedHashLookup: {
					assert aLeft.getSortType().isCompatible(aRight.getSortType());
					mOp = new SortedMinusOp(mExecContext,
					                        aLeft,
					                        aRight,
					                        aLeft.getSortType().getSingleSortKey(),
					                        aNonAssuredShared,
					                        aFactory);
					break;
				}
				case HashLookup: {
					mOp = new MinusOp(mExecContext, aLeft, aRight, aNonAssuredShared, aFactory);
					break;
				}
				case SkipLookup: {
					mOp = new SkipLookupMinusOp(mExecContext, aLeft, aRight);
					break;
				}
				case Loop: {
					mOp = new SlowMinusOp(mExecContext, aLeft, aRight,
					                      Sets.intersection(theNode.getLeft().getAllVars(), theNode.getRight().getAllVars()));
					break;
				}
			}
		}

		/**
		 * Each binding expression is initialised and has its EXISTS parts compiled. If any binding
		 * contains a zero-argument function, the input is wrapped in a MultiplicityOp before
		 * BindOp is applied.
		 */
		@Override
		public void visit(final BindPlanNode theNode) {
			unaryVisit(theNode);
			
			ImmutableMap<Integer, Expression> aBindings = theNode.getBindings();
			final ImmutableMap.Builder<Integer, Expression> aTranslated = ImmutableMap.builder();
			/* NB: whenever a bind node has a function which takes 0 arguments, we wrap the input for the bind
			 * with a MultiplicityOp.
			 */
			final MutableBoolean aZeroArgFunc = new MutableBoolean(false);
			aBindings.forEach((theVar, theExpr) -> {
					initializeFunctions(theExpr);
					aTranslated.put(theVar, translateExists(theExpr, theNode.getArg()));
					// The check stops once one zero-argument function has been found; later
					// bindings are still translated.
					if (aZeroArgFunc.isFalse())
						aZeroArgFunc.setValue(PlanUtil.containsZeroArgFunction(theExpr));
			});

			if (aZeroArgFunc.isTrue()) {
				mOp = new MultiplicityOp(mExecContext, mOp);
			}
			mOp = new BindOp(mExecContext, mOp, aTranslated.build(), theNode.getSortType());
		}

		@Override
		public void visit(final PathPlanNode theNode) {
			// Sets the path flag before the operator is built. The path operator is built whole by
			// RecursiveOperators, so no child is visited here.
			mPathQuery = true;
			mOp = RecursiveOperators.createPathOperator(mExecContext, theNode,
			                         mPlan.getVarInfo(),
			                         mPlan.getQueryDataset(),
			                         mSolutionSequenceProvider, 
			                         mStandardMemoryOptions);
		}

		@Override
		public void visit(final PropertyPathPlanNode theNode) {
			// A property path without a fixed sort type fails through checkState with
			// IllegalStateException.
			Preconditions.checkState(theNode.getSortType().isFixed());
			mOp = RecursiveOperators.createPropertyPathOperator(mExecContext, theNode, mExecContext.getCachedActiveGraph().getQueryDataset());
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			unaryVisit(theNode);
			Expression aCondition = translateExists(theNode.getConstraint(), theNode.getArg());
			// EXISTS parts are compiled first; functions are then initialised on a copy of the
			// resulting condition, and the FilterOp evaluates that copy.
			mOp = new FilterOp(mExecContext, mOp, initializeFunctions((Expression) aCondition.copy()));
		}
	      
		/**
		 * Wrapping in a Root gives even a top-level EXISTS a parent that can replace it. That is
		 * why the result is read back from the Root rather than returned as theConstraint.
		 */
		private Expression translateExists(final Expression theConstraint, final PlanNode theArg) {
			// the input expression might be or contain EXISTS expressions;
			// if so, we recursively compile these into ExecutableExists expressions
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

		/**
		 * Compiles one EXISTS into an ExecutableExists that runs the subplan as its own Plan, with
		 * this plan's dataset and variable info. Its keys are the variables shared with the outer
		 * argument; for example, outer vars {x,y} and subplan vars {y,z} give keys [y].
		 */
		private Expression translateExists(final Exists theExists, final PlanNode theArg) {
			if (theExists.getNode().getType() == PlanNodeType.Scan) {
				// if the argument to the EXISTS clause is a single triple pattern whose active graph is empty,
				// then we return false directly instead of running the scan
				ScanNode aChild = (ScanNode)theExists.getNode();
				long[] aTranslatedActiveGraph = PlanUtil.getActiveGraph(aChild.getScope(),
						aChild.getContext(),
					mExecContext.getCachedActiveGraph(), mExecContext.getMappings());
				if (aTranslatedActiveGraph.length == 0) {
					return Expressions.False();
				}
			}

			PlanNode aRoot = theExists.getNode();
			int[] aKeys = Ints.toArray(Sets.intersection(theArg.getAllVars(), aRoot.getAllVars()));
			return new ExecutableExists(Plan.create(aRoot, mPlan.getQueryDataset(), mPlan.getVarInfo()), mExecContext, aKeys);
		}

		@Override
		public void visit(final SingletonNode theNode) {
			// One solution that binds no variables, so joins above it keep their other input
			// unchanged.
			mOp = new SingletonOp(mExecContext, mExecContext.getSolutionFactory().variables(Collections.<Integer>emptySet()).newSolution());
		}
		
		@Override
		public void visit(final EmptyNode theNode) {
			mOp = new EmptyOp(mExecContext);
		}

		@Override
		public void visit(final OrderPlanNode theNode) {
			// An order node that is also a Slice becomes a single OrderLimitOffset with its offset
			// and limit. Any other order node gets an OrderOp backed by an order-by sequence
			// factory.
			unaryVisit(theNode);
			if (theNode instanceof Slice) {
				mOp = new OrderLimitOffset(mExecContext, mOp, theNode.getOrder(),
				                           ((Slice)theNode).getOffset(), ((Slice)theNode).getLimit());
			} else {
				mOp = new OrderOp(mExecContext, mOp, 
				                  theNode.getOrder(),
				                  mSolutionSequenceProvider.getOrderBySequenceFactory(theNode.getOrder(),
				                                                                         mExecContext.getSolutionFactory(),
				                                                                         mOp.getVars(),
				                                                                         mExecContext.getMappings(),
				                                                                         mStandardMemoryOptions));
			}
		}

		@Override
		public void visit(final ReasoningPlanNode theNode) {
			unaryVisit(theNode);
			// A reasoning node builds its own operator over the translated argument; its
			// TranslateException is stored rather than thrown.
			try {
				mOp = theNode.translate(mExecContext, mOp);
			} catch (TranslateException e) {
				mException = Optional.of(e);
			}
		}

		@Override
		public void visit(SortPlanNode theNode) {
			unaryVisit(theNode);
			
			// The sorted sequence factory sorts on the node's single sort key over the child
			// operator's variables.
			mOp = new SortOp(mExecContext, mOp,
			                 theNode.getArg(), theNode.getSortType(),
			                 mSolutionSequenceProvider.getSortedSequenceFactory(theNode.getSortType().getSingleSortKey(),
			                                                                       mExecContext.getSolutionFactory(),
			                                                                       mOp.getVars(),
			                                                                       mStandardMemoryOptions));
		}
	
		@Override
		public void visit(final ScopeNode theNode) {
			// Only records the error and leaves mOp unchanged. A parent using unaryVisit replaces
			// a null result with an EmptyOp, and translate throws the error at the end.
			mException = Optional.of(new TranslateException("Cannot translate a scope node")); 
		}

		@Override
		public void visit(final PropertyFunctionPlanNode theNode) {
			// A failure while building the property function operator is stored like any other
			// translation error.
			try {
				unaryVisit(theNode);
				mOp = PropertyFunctions.translate(mExecContext, theNode, mOp);
			} catch (TranslateException e) {
				mException = Optional.of(e);
			}
		}

		@Override
		public void visit(final ClearPlanNode theNode) {
			// On a read-only connection the error is stored, and the visit returns without
			// building an operator; the other update visits below follow the same pattern.
			if (!assertWritable()) return;
			mOp = new ClearOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph());
		}

		/**
		 * Returns false after recording the error, so each caller can stop at once.
		 */
		private boolean assertWritable() {
			if (!mExecContext.canPerformUpdate()) { 
				mException = Optional.of(new TranslateException("Cannot translate to executable plan, update operations cannot be performed against a read-only connection."));
				return false;
			}
			return true;
		}

		@Override
		public void visit(final MovePlanNode theNode) {
			if (!assertWritable()) return;
			mOp = new MoveOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}

		@Override
		public void visit(final CopyPlanNode theNode) {
			if (!assertWritable()) return;
			mOp = new CopyOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}

		@Override
		public void visit(final CreatePlanNode theNode) {
			if (!assertWritable()) return;
			mOp = new CreateOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph());
		}

		@Override
		public void visit(final AddPlanNode theNode) {
			if (!assertWritable()) return;
			mOp = new AddOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}
      
		@Override
		public void visit(final ModifyPlanNode theNode) {
			if (!assertWritable()) return;
			// MODIFY gets the whole node and the plan's variable info.
			mOp = new ModifyOperatorImpl(mExecContext, theNode, mPlan.getVarInfo());
		}

		@Override
		public void visit(final LoadPlanNode theNode) {
			if (!assertWritable()) return;
			mOp = new LoadOperatorImpl(mExecContext, theNode.isSilent(), theNode.getSourceGraph(), theNode.getDestinationGraph());
		}
		
		@Override
		public void visit(final InsertDataPlanNode theNode) {
			if (!assertWritable()) return;
			mOp = new InsertDataOperatorImpl(mExecContext, theNode.getGraph(), theNode.getActiveGraph());
		}

		@Override
		public void visit(final DeleteDataPlanNode theNode) {
			if (!assertWritable()) return;
			mOp = new DeleteDataOperatorImpl(mExecContext, theNode.getGraph(), theNode.getActiveGraph());
		}

		/**
		 * Each update child is translated in order and its operator is cast to UpdateOperator. The
		 * builder keeps that order in the sequence operator.
		 */
		@Override
		public void visit(final UpdateSequencePlanNode theNode) {
			if (!assertWritable()) return;
			ImmutableList.Builder<UpdateOperator> aUpdates = ImmutableList.builder();
			for (UpdatePlanNode aNode: theNode.getUpdates()) {
				aNode.accept(this);
				aUpdates.add((UpdateOperator)mOp);
			}
			mOp = new UpdateSequenceOperatorImpl (mExecContext, aUpdates.build());
		}
	      
		private JoinOperator createJoin(final NestedLoopJoinPlanNode theNode, final Operator theLeft, final Operator theRight) {
			// A null constraint stays null, so LoopJoin may get no condition.
			Expression theCondition = initializeFunctions(theNode.getConstraint());
			return new LoopJoin(mExecContext, theLeft, theRight, theNode.isOuter(), theCondition);
		}
		
		private JoinOperator createJoin(final BindJoinPlanNode theNode, final Operator theLeft) {
			Expression aCondition = initializeFunctions(theNode.getConstraint());
			// Join keys are the variables shared by the left and right plan nodes, computed from
			// the plan nodes because the right side is not translated.
			int[] aKeys = Ints.toArray(Sets.intersection(theNode.getLeft().getAllVars(), theNode.getRight().getAllVars()));
			return new BindJoin(mExecContext, theLeft, theNode.getRight(), theNode.isOuter(), aCondition, aKeys);
      }
		
		private JoinOperator createJoin(MergeJoinPlanNode theNode, Operator theLeft, Operator theRight) {
			Expression theCondition = initializeFunctions(theNode.getConstraint());

			final int aJoinKey = theNode.getJoinKey();
			final OuterType theOuter = theNode.getOuterType();

			// The dataset counts as a single graph when the default-scope active graph is a
			// singleton or the reader has one context. This feeds the check for whether the left
			// join key values are distinct.
			final boolean aSingleGraph = Contexts.isSingleton(mPlan.getQueryDataset().getActiveGraph(QueryDataset.Scope.Default)) ||
			                             mExecContext.getReader().hasSingleContext();
			final boolean aLeftKeysUnique = MergeJoinOptimize.areJoinKeyValuesDistinct(theNode.getLeft(), aJoinKey, aSingleGraph);

			SolutionSequence.BuilderFactory aListBuilder = LinkedSolutionSequence.factory();
			// Any outer type other than None makes the join outer; matching right solutions are
			// buffered in linked solution sequences.
			return new MergeJoinOp(mExecContext,
			                       theLeft, theRight,
			                       (theOuter != OuterType.None), theCondition, aJoinKey, aListBuilder,
			                       aLeftKeysUnique);
      }

		private JoinOperator createJoin(MaterializedHashJoinPlanNode theNode, Operator theLeft, Operator theRight,
		                                Collection<Integer> theCommonVars, long theEstimatedRightCardinality) {
			Expression theCondition = initializeFunctions(theNode.getConstraint());
			
			final int theJoinKey = theNode.getJoinKey();
			final OuterType theOuter = theNode.getOuterType();

			// Shared variables form the key when there are any; otherwise the node's join key
			// alone is used. For example, shared {2,7} gives [2,7], and none with join key 4 gives
			// [4].
			final int[] aKeys = theCommonVars.size() > 0 ? Ints.toArray(theCommonVars) : new int[] { theJoinKey };
			SolutionTable.SolutionTableBuilderFactory aTableBuilderFactory =
				mSolutionSequenceProvider.getTableFactory(aKeys, theRight.getVars(), mExecContext.getSolutionFactory(),
				                                          mStandardMemoryOptions, theEstimatedRightCardinality);

			// The boolean after the two operators tells whether the left plan node has an
			// irreducible cost above zero.
			return new HashJoinOp(mExecContext, theLeft, theRight, (Costs.getIrreducibleCost(theNode.getLeft()) > 0), theNode.getLeft(), theNode.getRight(),
			                      (theOuter != OuterType.None),
			                      theCondition,
			                      theJoinKey,
			                      aKeys,
			                      aTableBuilderFactory);
		}
		
		private JoinOperator createJoin(GraceHashJoinPlanNode theNode, Operator theLeft, Operator theRight,
		                                Collection<Integer> theCommonVars) {
			// The same key rule as the materialized hash join applies; no constraint or outer flag
			// is passed to this join.
			final int[] aKeys = theCommonVars.size() > 0 ? Ints.toArray(theCommonVars) : new int[] { theNode.getJoinKey() };
			SolutionTable.SolutionTableBuilderFactory aTableBuilderFactory =
				mSolutionSequenceProvider.getTableFactory(aKeys, theRight.getVars(), mExecContext.getSolutionFactory(),
				                                          mStandardMemoryOptions);
			return new GraceHashJoin(mExecContext, theLeft, theRight, aKeys, aTableBuilderFactory);
		}

		private JoinOperator createJoin(DirectHashJoinPlanNode theNode, Operator theLeft, Operator theRight) {
			Expression theCondition = initializeFunctions(theNode.getConstraint());
			final int theJoinKey = theNode.getJoinKey();
			final OuterType theOuter = theNode.getOuterType();
			// No hash table factory is created here; the left plan node, outer flag, condition and
			// join key go to the operator directly.
			return new NoMaterialisationHashJoin(mExecContext, theLeft, theRight, theNode.getLeft(), (theOuter != OuterType.None), theCondition, theJoinKey);
		}
		
		/**
		 * Translates the argument once and caches the MaterialisationOp under the argument's
		 * identity hash code. Later visits of a node with the same argument return the same
		 * operator instance.
		 */
		@Override
		public void visit(final MaterialisationPlanNode theNode) {
			MaterialisationOp aExecOp = mMaterialisationOpMap.get(System.identityHashCode(theNode.getArg()));
			if (aExecOp == null) {
				theNode.getArg().accept(this);
				mMaterialisationOpMap.put(System.identityHashCode(theNode.getArg()),
				                          aExecOp = new MaterialisationOp(mExecContext, mOp, LinkedSolutionSequence.builder()));
			}
			
			mOp = aExecOp;
		}

		/**
		 * If the source has not been translated yet, visiting it translates it and registers it in
		 * the map. ReuseSolutionsOp then reads that shared operator through the node's variable
		 * mapping.
		 */
		@Override
		public void visit(final ReusePlanNode theNode) {
			MaterialisationPlanNode aSource = theNode.getSource();
			MaterialisationOp aSourceExec = mMaterialisationOpMap.get(System.identityHashCode(aSource.getArg()));
			if (aSourceExec == null) {
				aSource.accept(this);
				aSourceExec = (MaterialisationOp)mOp;
				mMaterialisationOpMap.put(System.identityHashCode(aSource.getArg()), aSourceExec);
			}
			mOp = new ReuseSolutionsOp(mExecContext, aSourceExec, theNode.getVarMapping());
		}


		/**
		 * The argument is translated first. If the active graph for the local context over all
		 * scopes is empty, the describe result is an EmptyOp and the translated argument is
		 * dropped.
		 */
		@Override
		public void visit(final DescribePlanNode theNode) {
			currentParent(theNode);
			theNode.getArg().accept(this);
			Operator aOp = mOp;
			resetParent();
			long[] aActiveGraph = PlanUtil.getActiveGraph(QueryDataset.Scope.All,
				   Expressions.constant(Contexts.LOCAL),
				   mExecContext.getCachedActiveGraph(), 
				   mExecContext.getMappings());

			if (aActiveGraph.length == 0) {
				mOp = new EmptyOp(mExecContext);
			} else {				
					mOp = new DescribeOperatorImpl(mExecContext, aOp,
					                               theNode.getDescribeStrategy(),
							                         theNode.getSubjectVar(), theNode.getPredicateVar(), theNode.getObjectVar(), theNode.getContextVar());
			}					
		}
		
		/**
		 * BGP index nodes have no operator here; reaching one throws
		 * UnsupportedOperationException.
		 */
		@Override
		public void visit(final BGPIndexPlanNode theNode) {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void visit(final HintNode theNode) {
			// hint nodes are not converted to operators; only their argument is translated
			unaryVisit(theNode);
		}

		@Override
		public void visit(final ServiceJoinPlanNode theNode) {
			// The argument operator becomes the service operator's input, so the remote query runs
			// against its solutions.
			theNode.getArg().accept(this);
			Operator argOp = mOp;
			mOp = new ServiceOperatorImpl(mExecContext, argOp, mPlan.getVarInfo(),
			                              theNode.getServiceNode().getQuery(), theNode.getServiceNode().isSilent());
		}

		@Override
		public void visit(final UnnestPlanNode theNode) {
			// UnnestOp binds the target variable from the node's source for each input solution.
			theNode.getArg().accept(this);
			mOp = new UnnestOp(mExecContext, mOp, theNode.getTargetVar(), theNode.getSource());
		}
		
		@Override
		public void visit(final NaryJoinPlanNode theNode) {
			// Only merge n-ary joins are translated; every other join type throws
			// IllegalArgumentException.
			switch (theNode.getJoinType()) {
			case Merge:
				SolutionSequence.BuilderFactory aListBuilder = LinkedSolutionSequence.factory();
				mOp = new NaryMergeJoinOp(mExecContext, translateChildren(theNode), theNode.getJoinKey(), aListBuilder, mExecContext.getSolutionFactory());
				return;
			default:
				throw new IllegalArgumentException("Only support n-ary merge joins at the moment");
			}
		}

		/**
		 * Children are translated in collection order, and each result is stored right away,
		 * because the next accept overwrites mOp.
		 */
		private Operator[] translateChildren(NaryPlanNode theNode) {
			Collection<? extends PlanNode> aChildren = theNode.getChildNodes();
			Operator[] aExecutableChildren = new Operator[aChildren.size()];
			int i = 0;
			for (PlanNode aChild: aChildren) {
				aChild.accept(this);
				aExecutableChildren[i++] = mOp;
			}
			return aExecutableChildren;
		}

		@Override
		public void visit(AllNodesPlanNode node) {
			// A top node reaching translation throws IllegalStateException.
			throw new IllegalStateException("Top node is currently not executable");
		}
	}
}
