/*
 * Base plan visitor that sends each node kind to one of four hooks: defaultVisit, unaryVisit,
 * binaryVisit or naryVisit. The last three forward to defaultVisit, which does nothing. Subclasses
 * override the hooks or single visit methods and store their result in mValue. computeValue
 * dispatches through accept and then returns that field. The six join kinds go through visitJoin
 * before reaching binaryVisit.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

/**
 * <p>Default{@link PlanNodeVisitor} implementation for subclasses which explicitly return some V value.</p>
 */
public class ReturnValuePlanNodeVisitor<V> implements PlanNodeVisitor {

    /**
     * Never reset by this class, so a second computeValue on the same instance starts from the
     * previous result. It stays null if no override ever sets it.
     */
    protected V mValue;

    /**
     * Visit the submitted PlanNode, returning an object of type V
     * @param thePlanNode   The PlanNode to visit
     * @return  An object type V as defined by the operation of the visitor on the submitted node.
     */
    public V computeValue(final PlanNode thePlanNode) {
        // accept calls back into the matching visit overload, which is expected to fill mValue.
        thePlanNode.accept(this);
        return mValue;
    }

    /**
     * The end point for every hook, so a subclass that overrides nothing gets null from
     * computeValue.
     */
    protected void defaultVisit(final PlanNode theNode) {
        // Nothing
    }

    protected void binaryVisit(final BinaryPlanNode theNode) {
        // Overriding this handles minus, union and every join kind at once.
        defaultVisit(theNode);
    }

    protected void unaryVisit(final UnaryPlanNode theNode) {
        defaultVisit(theNode);
    }

    protected void naryVisit(final NaryPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(final PathPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(final PropertyPathPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(final ScanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(final MinusPlanNode theNode) {
        // Minus goes straight to binaryVisit, not through visitJoin.
        binaryVisit(theNode);
    }

    // Join visitors should just go back to generic visit on JoinPlanNode
    public void visitJoin(final JoinPlanNode theNode) {
        // Overriding visitJoin covers all six join kinds while leaving minus, union and service
        // joins alone.
        binaryVisit(theNode);
    }

    @Override
    public void visit(NestedLoopJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(BindJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MergeJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MaterializedHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(DirectHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(GraceHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(final UnionPlanNode theNode) {
        // Union also goes straight to binaryVisit.
        binaryVisit(theNode);
    }

    @Override
    public void visit(final FilterPlanNode theNode) {
        // Filters, ordering, sorting, projection, slicing, grouping and other single-input nodes
        // go to unaryVisit.
        unaryVisit(theNode);
    }

    @Override
    public void visit(final SingletonNode theNode) {
        // Singleton, empty, scope, values, BGP index and reuse nodes are handled as leaves by
        // defaultVisit.
        defaultVisit(theNode);
    }

    @Override
    public void visit(final EmptyNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(final OrderPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(PropertyFunctionPlanNode thePlanNode) {
        unaryVisit(thePlanNode);
    }

    @Override
    public void visit(final ReasoningPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(final ScopeNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(final DistinctPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(final ReducedPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(final SlicePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(final ProjectionPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(UnnestPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(MaterialisationPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ReusePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        // The only kind sent to naryVisit.
        naryVisit(theNode);
    }

    @Override
    public void visit(AddPlanNode theNode) {
        // Every update node goes straight to defaultVisit and never to the unary or binary hooks.
        defaultVisit(theNode);
    }

    @Override
    public void visit(MovePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ClearPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(CopyPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(CreatePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(DeleteDataPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(LoadPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(DescribePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        // A service node is treated as a leaf, unlike a service join.
        defaultVisit(theNode);
    }

    @Override
    public void visit(HintNode theNode) {
        // Hint nodes are treated as single-input nodes.
        unaryVisit(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        // Despite its name, a service join goes to unaryVisit rather than visitJoin, so overriding
        // visitJoin does not cover it.
        unaryVisit(theNode);
    }
}
