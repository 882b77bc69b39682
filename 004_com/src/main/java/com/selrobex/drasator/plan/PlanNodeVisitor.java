/*
 * Visitor over the concrete plan node classes, with one visit overload typed to each class, for
 * use with PlanNode.accept. Each join strategy gets its own overload (nested loop, bind, merge,
 * materialized hash, direct hash, grace hash, n-ary and service join), while the update operations
 * come from the update package. An implementation must supply every overload, since the interface
 * declares no default methods.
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

public interface PlanNodeVisitor {
	void visit(MinusPlanNode thePlanNode);

	void visit(ScanNode theScanNode);

	/**
	 * Join algorithms have separate overloads, so a visitor can tell the strategies apart without
	 * inspecting the node.
	 */
	void visit(NestedLoopJoinPlanNode theJoinNode);

	void visit(BindJoinPlanNode theBindJoinNode);

	void visit(MergeJoinPlanNode theMergeJoin);

	void visit(MaterializedHashJoinPlanNode theMaterializedHashJoin);

	void visit(DirectHashJoinPlanNode theDirectHashJoin);

	void visit(UnionPlanNode theUnion);

	void visit(FilterPlanNode theFilter);

	void visit(SingletonNode theSingleton);

	void visit(EmptyNode theEmpty);

	void visit(OrderPlanNode theOrder);

	void visit(SortPlanNode theSort);

	void visit(ScopeNode theScope);

	void visit(PropertyFunctionPlanNode thePlanNode);

	void visit(ReasoningPlanNode thePlanNode);

	void visit(DistinctPlanNode thePlanNode);

	void visit(ReducedPlanNode thePlanNode);

	void visit(SlicePlanNode theSlice);

	void visit(ProjectionPlanNode theProjection);

	void visit(BindPlanNode thePlanNode);

	void visit(UnnestPlanNode thePlanNode);

	void visit(GroupPlanNode thePlan);

	void visit(ValuesPlanNode thePlanNode);


	void visit(PathPlanNode thePlanNode);

	void visit(PropertyPathPlanNode thePropertyPathPlanNode);

	void visit(MaterialisationPlanNode thePlanNode);

	void visit(GraceHashJoinPlanNode thePlanNode);

    void visit(BGPIndexPlanNode thePlanNode);

    void visit(ReusePlanNode thePlanNode);

	void visit(NaryJoinPlanNode thePlanNode);

	void visit(DescribePlanNode thePlanNode);

	void visit(ServicePlanNode theServicePlanNode);

	/**
	 * The overloads from here through UpdateSequencePlanNode cover the SPARQL Update node classes.
	 */
	void visit(DeleteDataPlanNode thePlanNode);

	void visit(InsertDataPlanNode thePlanNode);

	void visit(ModifyPlanNode thePlanNode);

	void visit(MovePlanNode thePlanNode);

	void visit(AddPlanNode thePlanNode);

	void visit(ClearPlanNode thePlanNode);

	void visit(CopyPlanNode thePlanNode);

	void visit(CreatePlanNode thePlanNode);

	void visit(LoadPlanNode thePlanNode);

	void visit(UpdateSequencePlanNode thePlanNode);

	void visit(HintNode thePlanNode);

	void visit(ServiceJoinPlanNode theServiceJoinNode);
}
