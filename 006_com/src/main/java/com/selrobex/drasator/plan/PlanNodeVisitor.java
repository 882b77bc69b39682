/*
 * Double-dispatch interface over the plan node kinds: a node's accept method calls visit(this),
 * and the overload is chosen from the compile-time type of this inside each node class, as
 * OrderPlanNodeImpl.accept reaches visit(OrderPlanNode). Implementations such as
 * PipelineBreakerFinder extend BasePlanNodeVisitor and override only the overloads they need. The
 * methods return nothing, so a visitor keeps its result in its own fields and exposes it after the
 * traversal, the way getPipelineBreaker does.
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
 * Visitor to process all types of {@link PlanNode}.
 *
 */
public interface PlanNodeVisitor {
    /**
     * Adding a node kind requires a new overload here, which every direct implementer must then
     * provide.
     */
    void visit(MinusPlanNode theNode);

    void visit(ScanNode theNode);

    void visit(JoinPlanNode theNode);

    void visit(UnionPlanNode theNode);

    void visit(FilterPlanNode theNode);

    void visit(SingletonNode theNode);

    void visit(EmptyNode theNode);

    void visit(OrderPlanNode theNode);

    void visit(SortPlanNode theNode);

    void visit(ScopeNode theNode);

    void visit(PropertyFunctionPlanNode theNode);

    void visit(ReasoningPlanNode theNode);

    void visit(DistinctPlanNode theNode);

    void visit(ReducedPlanNode theNode);

    void visit(SlicePlanNode theNode);

    void visit(ProjectionPlanNode theNode);

    void visit(BindPlanNode theNode);

    void visit(GroupPlanNode theNode);

    void visit(ValuesPlanNode theNode);

    void visit(PropertyPathPlanNode theNode);

    void visit(MaterialisationPlanNode theNode);

    void visit(BGPIndexPlanNode theNode);

    void visit(ReusePlanNode theNode);

    void visit(NaryJoinPlanNode theNode);

    void visit(DescribePlanNode theNode);

    /**
     * Overloads from here to the end take node types from the update package.
     */
    void visit(DeleteDataPlanNode theNode);

    void visit(InsertDataPlanNode theNode);

    void visit(ModifyPlanNode theNode);

    void visit(MovePlanNode theNode);

    void visit(AddPlanNode theNode);

    void visit(ClearPlanNode theNode);

    void visit(CopyPlanNode theNode);

    void visit(CreatePlanNode theNode);

    void visit(LoadPlanNode theNode);

    void visit(UpdateSequencePlanNode theNode);

}
