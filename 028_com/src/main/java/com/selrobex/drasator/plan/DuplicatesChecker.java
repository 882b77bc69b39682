/*
 * Decides whether a plan tree may yield duplicate rows, answering through the Predicate interface.
 * test resets the shared flag mValue to false and sends the visitor into the root; each visit then
 * overwrites or keeps that flag, and composite nodes stop descending as soon as it turns true.
 * Nodes that remove duplicates or cannot produce them set false without visiting their children,
 * while node types with no specific visit fall through to defaultVisit and count as possibly
 * duplicating.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.collect.Sets;

import java.util.function.Predicate;

/**
 * This visitor traverses the tree and returns true if a
 * given plan or one of its subplans has potentially
 * duplicate records.
 *
 */
public final class DuplicatesChecker extends ReturnValuePlanNodeVisitor<Boolean> implements Predicate<PlanNode> {
    private final IndexReader mReader;
    private final CachedActiveGraph mCachedActiveGraph;

    public DuplicatesChecker(IndexReader theReader, CachedActiveGraph cachedAG) {
        mReader = theReader;
        mCachedActiveGraph = cachedAG;
    }

    /**
     * The reset is needed because the visitor is reused: a true flag left from an earlier test
     * would make binaryVisit skip right sides and the projection check skip entirely.
     */
    public boolean test(PlanNode theNode) {
        mValue = Boolean.FALSE;
        theNode.accept(this);
        return mValue;
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        // Any node type without its own handling is treated conservatively as possibly producing
        // duplicates.
        mValue = Boolean.TRUE;
    }

    @Override
    protected void binaryVisit(BinaryPlanNode theNode) {
        // The right side is checked only when the left shows no duplicates, and its result then
        // replaces the flag, so the answer is the logical OR of both sides.
        theNode.getLeft().accept(this);
        if (!mValue) {
            theNode.getRight().accept(this);
        }
    }

    @Override
    protected void unaryVisit(UnaryPlanNode theNode) {
        // A unary node without an argument leaves the flag as it was.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
    }

    @Override
    protected void naryVisit(NaryPlanNode theNode) {

        for (PlanNode aChild : theNode.getChildNodes()) {

            aChild.accept(this);

            // Stops at the first child reporting duplicates, so the flag ends true if any child
            // may produce them.
            if (mValue){
                break;
            }
        }
    }

    @Override
    public void visit(SingletonNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(EmptyNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(final ScanNode theNode) {

      // No duplicates are assumed when the store has a single context or the scan uses
      // IndexOrder.C; otherwise the answer depends on how many graphs the scan reads.
      if (mReader.hasSingleContext() || theNode.getOrder() == IndexOrder.C) {
          mValue = false;
      }
      else {
          //consider the active graph
          long[] activeGraph = PlanUtil.getActiveGraph(theNode.getScope(), theNode.getContext(), mCachedActiveGraph, mReader.getMappings());
          // A wildcard active graph or more than one graph ID lets a match come from several
          // graphs; for example a two-element array gives true, a single non-wildcard ID gives
          // false.
          mValue= ID.isWildcard(activeGraph) || activeGraph.length > 1;
      }
    }

    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
        mValue = theNode.hasDuplicates();
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {

        Projection projection = theNode.getProjection();

        if (!mValue && !projection.isMultiplexed()) {

            theNode.getArg().accept(this);

            // Dropping any of the argument's variables can merge rows that differed only in those
            // variables, so duplicates become possible.
            if (!mValue && !projection.getSourceVariables().containsAll(theNode.getArg().getAllVars())) {
                if (theNode.getArg() instanceof BindPlanNode){
                    //we have a bind node as the argument
                    BindPlanNode bindNode = (BindPlanNode) theNode.getArg();

                    //check whether all the projected out variables are constants
                    for (int var : Sets.difference(bindNode.getAllVars(), projection.getSourceVariables())) {
                        Expression expr = bindNode.getBindings().get(var);
                        // Dropped variables bound to a constant cannot make rows collide; a
                        // dropped variable with no binding in this bind node, or a non-constant
                        // binding, makes the result true, while dropping only a variable bound to
                        // 5 keeps it false.
                        if (expr == null || !Expressions.isConstant(expr)) {
                            mValue = Boolean.TRUE;
                            return;
                        }
                    }
                }
                else {
                    mValue = Boolean.TRUE;
                }
            }
        }
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        // Minus only removes rows from its left input, so the right side is not consulted.
        theNode.getLeft().accept(this);
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        mValue = theNode.getQuery().hasDuplicates();
    }

    @Override
    public void visit(PathPlanNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(DescribePlanNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        //there will be duplicates coming from the unioned branches
        mValue = Boolean.TRUE;
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        mValue = theNode.hasDuplicates();
    }
}
