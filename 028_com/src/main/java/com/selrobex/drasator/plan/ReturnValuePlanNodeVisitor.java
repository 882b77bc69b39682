/*
 * Lets a subclass compute a single result from a plan node by overriding a few hooks instead of
 * every visit overload. computeValue calls accept, which calls back the matching visit method and
 * then returns whatever mValue holds afterwards. Each visit overload calls one of four hooks. Join
 * kinds go through visitJoin and then binaryVisit, and the other node shapes go to binaryVisit,
 * unaryVisit or naryVisit. All of them end in defaultVisit, which does nothing, so any hook left
 * alone leaves mValue unchanged. computeValue never resets mValue, so a reused visitor starts from
 * the value left by its previous call.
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
 * Return value based implementation of {@link com.selrobex.drasator.plan.PlanNodeVisitor}.
 *
 */
public class ReturnValuePlanNodeVisitor<V> implements PlanNodeVisitor {

	/**
	 * Current return value
	 */
	protected V mValue;

        /**
         * With no default, mValue starts as null, so computeValue returns null for any node whose
         * hook does not assign it.
         */
        public ReturnValuePlanNodeVisitor() {
        }

	/**
	 * defl is what computeValue returns for node kinds whose hooks the subclass leaves untouched.
	 */
	public ReturnValuePlanNodeVisitor(V defl) {
		mValue = defl;
	}

	/**
	 * Visit the given plan node and return the value computed by this visitor.
	 *
	 * @param thePlanNode the node to visit
	 * @return return value
	 */
	public V computeValue(PlanNode thePlanNode) {
		// accept is expected to call back the visit overload for the node's own type, as
		// ReusePlanNodeImpl does, and that overload runs before mValue is read.
		thePlanNode.accept(this);
		return mValue;
	}

	/**
	 * Every routing path ends here, so a subclass that overrides only this method sees every node
	 * kind, whatever its shape.
	 */
	protected void defaultVisit(PlanNode theNode) {
		// do nothing
	}

	/**
	 * MinusPlanNode, UnionPlanNode and, through visitJoin, all six join kinds arrive here.
	 * Overriding it covers them all unless visitJoin is overridden first.
	 */
	protected void binaryVisit(BinaryPlanNode theNode) {
		defaultVisit(theNode);
	}

	/**
	 * Filter, order, sort, distinct, reduced, slice, projection, bind, group and similar
	 * single-input nodes arrive here, as do hint, service-join and unnest nodes.
	 */
	protected void unaryVisit(UnaryPlanNode theNode) {
		defaultVisit(theNode);
	}

	/**
	 * Only NaryJoinPlanNode routes here. It does not pass through visitJoin, so a join-specific
	 * override will not see it.
	 */
	protected void naryVisit(NaryPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(PathPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(PropertyPathPlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ScanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(MinusPlanNode theNode) {
		binaryVisit(theNode);
	}

	/**
	 * This method is not part of the visitor interface. It is the shared hook for the nested-loop,
	 * bind, merge, materialized-hash, direct-hash and grace-hash joins, and it sits between their
	 * visit methods and binaryVisit.
	 */
	public void visitJoin(JoinPlanNode theNode) {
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
	public void visit(UnionPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(FilterPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(SingletonNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(EmptyNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(OrderPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(SortPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(PropertyFunctionPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ScopeNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(DistinctPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ReducedPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(SlicePlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(ProjectionPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(BindPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(GroupPlanNode theGroupNode) {
		unaryVisit(theGroupNode);
	}

	@Override
	public void visit(ValuesPlanNode theValuesNode) {
		defaultVisit(theValuesNode);
	}

    @Override
    public void visit(MaterialisationPlanNode theMaterialisationPlanNode) {
        unaryVisit(theMaterialisationPlanNode);
    }

    /**
     * Index, reuse, values, singleton, empty, scope, path and scan nodes skip the shape hooks and
     * go directly to defaultVisit.
     */
    @Override
    public void visit(BGPIndexPlanNode theIndexNode) {
        defaultVisit(theIndexNode);
    }

    @Override
    public void visit(ReusePlanNode theNode) {
        defaultVisit(theNode);
    }

	@Override
	public void visit(NaryJoinPlanNode theNode) {
		naryVisit(theNode);
	}

	/**
	 * The update nodes from the update package, from add through load, all go directly to
	 * defaultVisit, as do describe and service nodes.
	 */
	@Override
	public void visit(AddPlanNode theNode) {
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
		defaultVisit(theNode);
	}

    /**
     * HintNode is handled as a single-input node here, unlike ServicePlanNode, which goes to
     * defaultVisit.
     */
    @Override
    public void visit(HintNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(UnnestPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(AllNodesPlanNode theNode) {
        defaultVisit(theNode);
    }
}
