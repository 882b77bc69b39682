/*
 * Defines a double-dispatch visitor with one visit overload per concrete plan node class, covering
 * query operators and SPARQL update operations. A node's accept method is expected to pass itself
 * to the overload for its own class. Adding a node class therefore means adding an overload here
 * and implementing it in every visitor.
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
 * <p>A single visitor for all the {@link PlanNode}.</p>
 *
 */
public interface PlanNodeVisitor {

	/**
	 * Overloads are chosen from the argument's static type, so dispatch depends on accept calling
	 * visit with the concrete node type, not with PlanNode.
	 */
	void visit(MinusPlanNode theNode);

	void visit(ScanNode theNode);

	/**
	 * Each join implementation has its own overload, so a visitor learns the join strategy from
	 * which method is called. These are loop, merge, materialized hash and direct hash joins, plus
	 * the n-ary join below.
	 */
	void visit(LoopJoinPlanNode theNode);

	void visit(MergeJoinPlanNode theNode);

	void visit(MaterializedHashJoinPlanNode theNode);

	void visit(DirectHashJoinPlanNode theNode);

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

    void visit(ServicePlanNode theNode);

	/**
	 * The remaining overloads take the update-operation nodes from the update package.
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
