/*
 * Walks a query or update plan tree depth-first while telling the inherited parent-tracking base
 * which node is the current parent. Nodes with children call currentParent with themselves, visit
 * their children, then call resetParent, so every currentParent call is paired with a resetParent
 * on the way back up. Leaf-like nodes (scans, values, property paths, and the data and graph
 * update operations) do nothing. Scope nodes are passed through without becoming a parent. Modify
 * nodes descend only into their where clause. Subclasses override individual visit methods and can
 * reuse the three helpers to keep the parent bookkeeping balanced.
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

import java.util.Iterator;

/**
 * A base implementation of a visitor which keeps track of parent nodes.
 *
 */

public class BaseParentAwarePlanNodeVisitor extends ParentAwarePlanNodeVisitor {


	/**
	 * Makes this node the parent while both children are visited, left before right, then restores
	 * the parent state; if an override skips the resetParent call, later siblings would see the
	 * wrong parent.
	 */
	protected void binaryVisit(BinaryPlanNode theNode) {
		currentParent(theNode);

		theNode.getLeft().accept(this);
        theNode.getRight().accept(this);

		resetParent();
	}


	/**
	 * Same bracketing as binaryVisit for a single child.
	 */
	protected void unaryVisit(UnaryPlanNode theNode) {
		currentParent(theNode);

		// A unary node may have no argument, so the child is visited only when one is present; the
		// parent is still set and reset either way.
		if (theNode.getArg() != null) {
			theNode.getArg().accept(this);
        }

		resetParent();
	}

	protected void naryVisit(NaryPlanNode theNode) {
		currentParent(theNode);

		// Children are visited in the order getChildNodes returns them, all with this n-ary node
		// as their parent.
		for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }

        resetParent();
	}

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(PropertyPathPlanNode theNode) {
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(ScanNode theNode) {
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(JoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(UnionPlanNode theNode) {
        binaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(FilterPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(MinusPlanNode theNode) {
        binaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(SingletonNode theNode) {
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(EmptyNode theNode) {
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(OrderPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(SortPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(ReasoningPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(ScopeNode theNode) {
        // recurse down into the children without changing the parent, processing the orders last
        for (PlanNode aNode : theNode.getAllNodes()) {
            // Because no currentParent call is made here, the scope's members and orders report
            // the parent that was current when the scope itself was reached.
            aNode.accept(this);
        }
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
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(MaterialisationPlanNode theNode) {
        unaryVisit(theNode);
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(BGPIndexPlanNode theNode) {
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(ReusePlanNode theNode) {
        /* no op */
    }

    /**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

	/**
	 * @{inheritDoc}
	 */
    @Override
    public void visit(DescribePlanNode theNode) {
		/* no op */
    }

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(AddPlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(ClearPlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(MovePlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(CopyPlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(CreatePlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(LoadPlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(InsertDataPlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(DeleteDataPlanNode theNode) {
		/* no op */
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(ModifyPlanNode theNode) {
		// Only the where clause is traversed, with the modify node as its parent. getWhere is
		// dereferenced without a null check, so a modify node that reaches this method must have a
		// where clause.
		currentParent(theNode);

		theNode.getWhere().accept(this);

		resetParent();
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public void visit(UpdateSequencePlanNode theNode) {
		currentParent(theNode);

		// Each update in the sequence is visited in iteration order, and every one of them sees
		// the sequence node as its parent.
		final Iterator<? extends UpdatePlanNode> aIter = theNode.getUpdates().iterator();
		while (aIter.hasNext()) {
            aIter.next().accept(this);
		}

		resetParent();
	}
}
