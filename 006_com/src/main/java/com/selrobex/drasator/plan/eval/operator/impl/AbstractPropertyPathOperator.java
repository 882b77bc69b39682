/*
 * Base for property-path operators. It holds the path's start and end variables, an optional
 * context variable, the active graphs, the minimum path length and the path expression, and it
 * turns sub-plans into runnable operators for subclasses. The three protected createOp variants
 * all call one private createOp. That method picks which variable info to use, may optimize the
 * node, and translates a Plan through the execution context. When the path expression is a Scan, a
 * lightweight SetOperatorSortType optimizer is used instead of the shared pipeline, unless a new
 * plan is requested. getVars reports which endpoint and context variables are still unbound.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.SetOperatorSortType;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractPropertyPathOperator extends AbstractOperator implements PropertyPathOperator {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractPropertyPathOperator.class);

    /**
     * Built once when the class loads and shared by every instance; createOp uses it whenever the
     * lightweight optimizer does not apply.
     */
    private static final OptimizationPipeline OPTIMIZATION_PIPELINE = OptimizationPipeline._default().build();

	private final Variable mPathStart;

	private final Variable mPathEnd;

	private final Variable mContext;

	private final long[] mActiveGraph;

	protected final PlanNode mPathExpr;

	private final long mMinLength;

	/**
	 * Non-null only when the path expression is a Scan node; in that case createOp optimizes with
	 * it instead of the full pipeline, except when a new plan is requested.
	 */
	private final SetOperatorSortType mSimpleOptimizer;

	protected final Solution mTemplateSolution;

	protected final PlanVarInfo mRootVarInfo;

	public AbstractPropertyPathOperator(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength,
                                        Variable thePathStart, Variable thePathEnd, Variable theContext, long[] theActiveGraph,
                                        SortType theSortType, PlanVarInfo theInfo) {
		// Gets the template solution from the execution context, so each operator gets its own
		// template.
		this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext, theActiveGraph, theSortType, theInfo, theIndex.newSolution());
	}

	protected AbstractPropertyPathOperator(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength,
                                        Variable thePathStart, Variable thePathEnd, Variable theContext, long[] theActiveGraph,  PlanVarInfo theInfo) {
		// Same as the public constructor, but the sort type is always UNSORTED.
		this(theIndex, thePathExpr, theMinLength, thePathStart, thePathEnd, theContext,  theActiveGraph, SortType.UNSORTED, theInfo, theIndex.newSolution());
	}

	protected AbstractPropertyPathOperator(ExecutionContext theIndex, PlanNode thePathExpr, long theMinLength,
                                           Variable thePathStart, Variable thePathEnd, Variable theContext, long[] theActiveGraph,
                                           SortType theSortType, PlanVarInfo theVarInfo, Solution theTemplateSolution) {
		super(theIndex, theSortType);

		mRootVarInfo = theVarInfo;
		mPathStart = thePathStart;
		mPathEnd = thePathEnd;
		mPathExpr = thePathExpr;
		mMinLength = theMinLength;
		mContext = theContext;
		mActiveGraph = theActiveGraph;
		mSimpleOptimizer = thePathExpr.getType() == PlanNodeType.Scan ? new SetOperatorSortType() : null;

		mTemplateSolution = theTemplateSolution;
		// Cleared so subclasses start from an empty template, even when the caller passes in a
		// solution that already holds bindings.
		mTemplateSolution.clear();
	}

	protected Variable getContext() {
		return mContext;
	}

	protected long[] getActiveGraph() {
		return mActiveGraph;
	}

	protected long getMinLength() {
		return mMinLength;
	}

	protected Variable getPathEnd() {
		return mPathEnd;
	}

	protected Variable getPathStart() {
		return mPathStart;
	}

	@Override
	public PlanNode getPath() {
		return mPathExpr;
	}

	@Override
	public final void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public final Collection<Integer> getVars() {
		// Only unbound variables are reported; a start or end that is already fixed adds nothing
		// to the set.
		Set<Integer> aSet = Sets.newHashSet();
		if (!PlanUtil.isBound(mPathStart)) {
			aSet.add(mPathStart.getName());
		}

		if (!PlanUtil.isBound(mPathEnd)) {
			aSet.add(mPathEnd.getName());
		}

		// The context is optional; null means the path is not restricted to a graph variable.
		if (mContext != null && !PlanUtil.isBound(mContext)) {
			aSet.add(mContext.getName());
		}

		return aSet;
	}

	protected Operator createOp(PlanNode theNode) throws OperatorException {
		return createOp(theNode, false, true);
	}

	protected Operator createOpWithNewPlan(PlanNode theNode) throws OperatorException {
		return createOp(theNode, true, true);
	}

	protected Operator createOpWithoutOptimization(PlanNode theNode) throws OperatorException {
		return createOp(theNode, false, false);
	}

	/**
	 * theCreateNewPlan decides whether the plan keeps the root variable info or gets its own;
	 * theOptimize decides whether any optimizer runs.
	 */
	private Operator createOp(PlanNode theNode, boolean theCreateNewPlan, boolean theOptimize) throws OperatorException{
		try {

			IndexReader aReader = getReader();

			PlanNode aNode = theNode;
			// Worked cases: (new=false, optimize=false) uses mRootVarInfo; (false, true) with a
			// Scan expression also uses mRootVarInfo; (false, true) without a Scan builds fresh
			// info from the node; and any call with new=true builds fresh info.
			PlanVarInfo aInfo = !theCreateNewPlan && (!theOptimize || mSimpleOptimizer != null)
			                    ? mRootVarInfo
			                    : PlanVarInfo.create(theNode);

			if (theOptimize) {
				// The full pipeline may return a rewritten node and new variable info, so both are
				// replaced; the lightweight optimizer only rewrites the node.
				if (mSimpleOptimizer != null && !theCreateNewPlan) {
					aNode = mSimpleOptimizer.optimize(aNode, aInfo, aReader);
				}
				else {
					OptimizationPipeline.OptimizationResult aOptimizationResult = OPTIMIZATION_PIPELINE.execute(aReader, aNode, aInfo);
					aNode = aOptimizationResult.getNode();
					aInfo = aOptimizationResult.getInfo();
				}
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(PlanUtil.toString(aNode));
			}

			// Without a new plan, the plan always gets mRootVarInfo, even if the pipeline produced
			// other info for this node.
			Plan aPlan = Plan.create(aNode, theCreateNewPlan ? aInfo : mRootVarInfo);

			return mExecutionContext.translate(aPlan);
		}
		catch (Exception e) {
			// An OperatorException is rethrown unchanged; any other exception is wrapped, so
			// callers only ever see OperatorException.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	@Override
	public String toString() {
		// Renders the class name, start -> end, an optional " in <context>", the single sort key
		// and the minimum length with a trailing "+".
		return String.format("%s(%s -> %s%s sort=%d %d+)",
		                     getClass().getSimpleName(),
		                     getPathStart(),
		                     getPathEnd(),
		                     getContext() != null ? " in " + getContext() : "",
		                     getSortType().getSingleSortKey(),
		                     mMinLength);
	}
}
