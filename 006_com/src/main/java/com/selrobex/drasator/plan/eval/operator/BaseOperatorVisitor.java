/*
 * Walks an operator tree by double dispatch. Every visit method first hands its node to the
 * defaultVisit hook. Operators with one, two or many inputs then recurse into those inputs through
 * accept, so a subclass that overrides defaultVisit sees every reachable node in pre-order.
 * Describe, scan, values, iterator, BGP index, path, property function and all update operators
 * get only the hook, with no descent. Subclasses may override single visit methods to stop or
 * reshape the walk.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.impl.PredicatePlusPathOp;
import com.selrobex.drasator.plan.eval.operator.impl.PredicateStarPathOp;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;

/**
 * Base operator visitor implementation
 */
public class BaseOperatorVisitor implements OperatorVisitor {

	/**
	 * Hook called once per visited node, before any of its children; it is empty here, so the base
	 * walk has no effect until a subclass overrides it.
	 */
	protected void defaultVisit(final Operator theOp) {

	}

	@Override
	public void visit(final DescribeOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final ScanOperator theOp) {
		defaultVisit(theOp);
	}

    @Override
    public void visit(final PropertyPathOperator theOp) {
        defaultVisit(theOp);
    }

    /**
     * Join, union and minus recurse into both sides, left before right.
     */
    @Override
    public void visit(final JoinOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(final UnionOperator theOp) {
        binaryVisit(theOp);
    }

    @Override
    public void visit(final MinusOperator theOp) {
        binaryVisit(theOp);
    }

    /**
     * These single-input operators go through unaryVisit, so their argument is visited after the
     * node itself.
     */
    @Override
    public void visit(final ProjectionOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final FilterOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final OrderByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final SliceOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final EmptyOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(final SingletonOperator theOp) {
        defaultVisit(theOp);
    }

    @Override
    public void visit(final GroupByOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final DistinctOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final SortOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final ReasoningOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(BindOperator theOp) {
        unaryVisit(theOp);
    }

    @Override
    public void visit(final PropertyFunctionOperator theOp) {
        defaultVisit(theOp);
    }

	@Override
	public void visit(final ValuesOperator theOp) {
		defaultVisit(theOp);
	}

	/**
	 * The argument is checked for null, so a unary operator without an input is still handed to
	 * the hook and the walk simply stops there.
	 */
	protected void unaryVisit(final UnaryOperator theOp) {
        defaultVisit(theOp);
        if (theOp.getArg() != null) theOp.getArg().accept(this);
    }

    /**
     * Unlike unaryVisit, there is no null check: both sides must be set, or the accept call throws
     * NullPointerException.
     */
    protected void binaryVisit(final BinaryOperator theOp) {
        defaultVisit(theOp);
        theOp.getLeftArg().accept(this);
        theOp.getRightArg().accept(this);
    }

    /**
     * Children are visited in the order getOperands returns them.
     */
    protected void naryVisit(final NaryOperator theOp) {
        defaultVisit(theOp);
        for (final Operator aChild : theOp.getOperands()) {
            aChild.accept(this);
        }
    }

	@Override
	public void visit(final IteratorOperator theOp) {
		defaultVisit(theOp);
	}

	/**
	 * Materialisation is walked like any unary operator, descending into its argument.
	 */
	@Override
	public void visit(final MaterialisationOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final BGPIndexOperator theOp) {
		defaultVisit(theOp);
	}

	/**
	 * Update operators stop the walk at the hook; nothing they hold is visited.
	 */
	@Override
	public void visit(final AddOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final UpdateSequenceOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final MoveOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final ClearOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final CopyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final CreateOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final DeleteDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final InsertDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final ModifyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final LoadOperator theOp) {
		defaultVisit(theOp);
	}

    /**
     * The n-ary join is the only operator here walked through naryVisit.
     */
    @Override
    public void visit(final NaryJoinOperator theOp) {
        naryVisit(theOp);
    }

	/**
	 * Both path operator forms are treated as single nodes.
	 */
	@Override
	public void visit(final PredicatePlusPathOp theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final PredicateStarPathOp theOp) {
		defaultVisit(theOp);
	}
}
