/*
 * Evaluates a property path from a start term to an end term, optionally within a graph context,
 * by building and running sub-operators for the path expression. The constructor stores the terms,
 * the path expression and its minimum length, and wraps the dataset in a cached active graph. It
 * then prepares a template solution over the path's variables. Subclasses turn plan nodes into
 * operators through the createOp family, which can optimize a node and then translates it through
 * the execution context into a runnable operator. Only start, end and context terms that are
 * variables are reported as variables.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.SetOperatorSortType;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractPropertyPathOperator extends AbstractOperator implements PropertyPathOperator {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractPropertyPathOperator.class);
	
	/**
	 * Each instance builds its own default pipeline, which optimize runs whenever the lighter scan
	 * optimizer is not used.
	 */
	private final OptimizationPipeline mOptimizationPipeline = OptimizationPipeline._default().build();

	private final QueryTerm mPathStart;
	private final QueryTerm mPathEnd;

	private final QueryTerm mContext;

	protected final CachedActiveGraph mCachedActiveGraph;
	private final QueryDataset.Scope mPathScope;

	protected final PlanNode mPathExpr;
	private final long mMinLength;
	private final SetOperatorSortType mSimpleOptimizer;
	protected final Solution mTemplateSolution;
	protected final PlanVarInfo mRootVarInfo;

	public AbstractPropertyPathOperator(final ExecutionContext theExecutionCxt,
	                                    final PlanNode thePathExpr, final long theMinLength,
	                                    final QueryTerm thePathStart, final QueryTerm thePathEnd, final QueryTerm theContext,
	                                    final QueryDataset theQueryDataset, final QueryDataset.Scope thePathScope, final SortType theSortType,
	                                    final PlanVarInfo theVarInfo) {
		super(theExecutionCxt, theSortType);
		mRootVarInfo = theVarInfo;
		mPathStart = thePathStart;
		mPathEnd = thePathEnd;
		mPathExpr = thePathExpr;
		mMinLength = theMinLength;
		mContext = theContext;
		mPathScope = thePathScope;
		mCachedActiveGraph = CachedActiveGraph.of(theQueryDataset);
		// The lighter sort-type optimizer exists only when the path expression is a single scan;
		// for any other expression it stays null and createOp uses the full pipeline.
		mSimpleOptimizer = thePathExpr.getType() == PlanNodeType.Scan ? new SetOperatorSortType() : null;
		// Must stay after the term fields are assigned, because getVars reads the start, end and
		// context terms to size this solution.
		mTemplateSolution = theExecutionCxt.getSolutionFactory().variables(getVars()).newSolution();
	}

	protected AbstractPropertyPathOperator(final ExecutionContext theIndex, final PlanNode thePathExpr, final long theMinLength,
	                                       final QueryTerm thePathStart, final QueryTerm thePathEnd, final QueryTerm theContext,
	                                       final QueryDataset theQueryDataset, final QueryDataset.Scope thePathScope,
	                                       final PlanVarInfo theInfo) {
		this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theQueryDataset, thePathScope, SortType.UNSORTED,
		     theInfo);
	}


	protected QueryTerm getContext() {
		return mContext;
	}

	protected QueryDataset.Scope getScope() {
		return mPathScope;
	}

	/**
	 * Resolves the graph ids for the path's scope against this operator's current mappings,
	 * through the cache built from the query dataset.
	 */
	protected long[] getActiveGraph() {
		return mCachedActiveGraph.lookup(mPathScope, getMappings());
	}
	
	protected long getMinLength() {
		return mMinLength;
	}

	protected QueryTerm getPathEnd() {
		return mPathEnd;
	}

	protected QueryTerm getPathStart() {
		return mPathStart;
	}

	@Override
	public PlanNode getPath() {
		return mPathExpr;
	}

	@Override
	public final void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public final Set<Integer> getVars() {
		// The set removes duplicates, so a path whose start and end are the same variable gives
		// one entry, and a null context adds nothing.
		Set<Integer> aSet = Sets.newHashSet();
		if (mPathStart.isVariable()) {
			aSet.add(mPathStart.getName());
		}
		if (mPathEnd.isVariable()) {
			aSet.add(mPathEnd.getName());
		}
		if (mContext != null && mContext.isVariable()) {
			aSet.add(mContext.getName());
		}
		return aSet;
	}

	@Override
	public Set<Integer> getBoundVars() {
		return getVars();
	}


	protected Operator createOp(final PlanNode theNode) throws OperatorException {
		return createOp(theNode, false, true);
	}

	protected Operator createOpWithNewPlan(final PlanNode theNode) throws OperatorException {
		return createOp(theNode, true, true);
	}

	protected Operator createOpWithoutOptimization(final PlanNode theNode) throws OperatorException {
		return createOp(theNode, false, false);
	}

	/**
	 * The three callers choose three modes: optimize against the root variable info, optimize as a
	 * new plan with its own variable info, or translate the node as it is with the root info.
	 */
	private Operator createOp(final PlanNode theNode, final boolean theCreateNewPlan, boolean theOptimize) throws OperatorException {
		try {
			IndexReader aReader = getReader();
			PlanNode aNode = theNode;
			// Variable info is derived from the node for a new plan or when the full pipeline will
			// run; the scan optimizer and the unoptimized mode reuse the root info.
			PlanVarInfo aInfo = theCreateNewPlan || (theOptimize && mSimpleOptimizer == null) ? PlanVarInfo.create(theNode) : mRootVarInfo;

			if (theOptimize) {
				if (mSimpleOptimizer != null && !theCreateNewPlan) { // use the simple optimizer
					OptimizationContext aOptimizationContext = OptimizationContext.create(aReader, aInfo, mCachedActiveGraph);
					aNode = mSimpleOptimizer.optimizeNode(aNode, aOptimizationContext);
				}
				else {
					// The full pipeline may rewrite the node, so both the node and the variable
					// info are taken from its resulting plan.
					Plan aOptimizationResult = optimize(aNode, aInfo).getPlan();
					aNode = aOptimizationResult.getNode();  // If new plan is used, varinfo must be recalculated
					aInfo = aOptimizationResult.getVarInfo();
				}
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(PlanUtil.toString(aNode));
			}

			// Only a new plan is translated with the derived info; otherwise translation uses the
			// root info, even if the pipeline produced a different one.
			return translate(aNode, theCreateNewPlan ? aInfo : mRootVarInfo);
		}
		catch (Exception e) {
			// OperatorExceptions pass through unchanged, and any other exception is wrapped, so
			// callers see a single checked type.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

   /**
    * Runs the default pipeline over a plan built from the node, the query dataset and the given
    * variable info, with an optimization context over the current index reader.
    */
   protected OptimizationResult optimize(final PlanNode theNode, final PlanVarInfo theInfo) {
	   return mOptimizationPipeline.execute(Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), theInfo), OptimizationContext.create(getReader(), theInfo, mCachedActiveGraph));
   }
   
   protected Operator translate(final PlanNode theNode, final PlanVarInfo theInfo) {
	   final Plan aPlan = Plan.create(theNode, mCachedActiveGraph.getQueryDataset(), theInfo);
	   return mExecutionContext.translate(aPlan);
	}
	
	@Override
	public String toString() {
		// Prints the class name, then start -> end, an optional in-context part, the single sort
		// key, and the minimum length with a trailing plus; for example, a minimum length of 1
		// prints as 1+.
		return String.format("%s(%s -> %s%s sort=%d %d+)",
		                     getClass().getSimpleName(),
		                     getPathStart(),
		                     getPathEnd(),
		                     getContext() != null ? " in " + getContext() : "",
		                     getSortType().getSingleSortKey(),
		                     mMinLength);
	}
}
