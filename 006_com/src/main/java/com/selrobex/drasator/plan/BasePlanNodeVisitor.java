/*
 * Gives a pre-order walk over every plan node type, with an empty defaultVisit hook that runs on
 * each node before its children are visited. Subclasses usually override defaultVisit to act on
 * every node, or override single visit methods to change how one node type is handled. The binary,
 * unary and n-ary helpers call the hook first and then recurse through accept, so control comes
 * back into this visitor's visit overloads. Scope nodes are the one case with children where the
 * hook is not called for the node itself; only their contents are visited.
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
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

public class BasePlanNodeVisitor implements PlanNodeVisitor {

	/**
	 * Intentionally empty so that the base traversal has no effect of its own; every node reached
	 * through the helpers or a leaf visit passes through here exactly once.
	 */
	protected void defaultVisit(PlanNode theNode) {
	}

	/**
	 * Pre-order: the hook sees the parent before either child. The left subtree is fully processed
	 * before the right.
	 */
	protected void binaryVisit(BinaryPlanNode theNode) {
		defaultVisit(theNode);

		theNode.getLeft().accept(this);
		theNode.getRight().accept(this);
	}

	/**
	 * The argument can be null, in which case only the hook runs for this node.
	 */
	protected void unaryVisit(UnaryPlanNode theNode) {
		defaultVisit(theNode);
		if (theNode.getArg() != null) {
			theNode.getArg().accept(this);
		}
	}

	/**
	 * Calls the hook once for the n-ary node, then visits each child in getChildNodes order.
	 */
	protected void naryVisit(NaryPlanNode theNode) {
		defaultVisit(theNode);

		for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }
	}

	@Override
	public void visit(com.selrobex.drasator.plan.PropertyPathPlanNode theNode) {
        defaultVisit(theNode);
	}

	@Override
	public void visit(com.selrobex.drasator.plan.ScanNode theNode) {
		defaultVisit(theNode);
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(com.selrobex.drasator.plan.MinusPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(com.selrobex.drasator.plan.JoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(com.selrobex.drasator.plan.UnionPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(com.selrobex.drasator.plan.FilterPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(com.selrobex.drasator.plan.SingletonNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(com.selrobex.drasator.plan.EmptyNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(com.selrobex.drasator.plan.OrderPlanNode theNode) {
		unaryVisit(theNode);
	}

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(com.selrobex.drasator.plan.SortPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(com.selrobex.drasator.plan.PropertyFunctionPlanNode theNode) {
        defaultVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(com.selrobex.drasator.plan.ReasoningPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(com.selrobex.drasator.plan.ScopeNode theNode) {
        // The scope node is never handed to defaultVisit. A subclass that needs to see scopes must
        // override this method.
        for (PlanNode aNode : theNode.getAllNodes()) {
            aNode.accept(this);
        }
        // Orders are visited after all other nodes in the scope, so an override that relies on the
        // order operators running last must keep this sequence.
        for (OrderPlanNode aNode : theNode.getOrders()) {
            aNode.accept(this);
        }
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(DistinctPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(ReducedPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(SlicePlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(ProjectionPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(BindPlanNode theNode) {
        unaryVisit(theNode);
    }

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(GroupPlanNode theNode) {
		unaryVisit(theNode);
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(ValuesPlanNode theNode) {
        defaultVisit(theNode);
	}

    @Override
    public void visit(MaterialisationPlanNode theNode) {
        unaryVisit(theNode);
    }

	/**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(BGPIndexPlanNode theNode) {
        defaultVisit(theNode);
    }

	/**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(ReusePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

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

		// The sequence gets the hook first, then each contained update is dispatched through its
		// own accept method.
		for(UpdatePlanNode aNode : theNode.getUpdates()) {
			aNode.accept(this);
        }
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

		// Of a modify node's parts, only the where clause is walked; getWhere must not return null
		// here.
		theNode.getWhere().accept(this);
	}

	@Override
	public void visit(LoadPlanNode theNode) {
		defaultVisit(theNode);
	}

	/**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(DescribePlanNode theNode) {
        defaultVisit(theNode);
    }
}
