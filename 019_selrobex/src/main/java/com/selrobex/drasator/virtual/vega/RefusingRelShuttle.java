/*
 * Gives a Calcite RelShuttle in which every visit overload throws UnsupportedTranslation, naming
 * the source and printing the refused plan subtree. This covers the generic RelNode overload and
 * one overload per logical operator type. A subclass for a source opts in by overriding the visits
 * of the operators it can translate. Any node left unoverridden stops the whole translation at the
 * first such node. longValue helps subclasses read a literal offset or fetch, and the source name
 * is used only in error messages.
 */
package com.selrobex.drasator.virtual.vega;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.TableFunctionScan;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalCalc;
import org.apache.calcite.rel.logical.LogicalCorrelate;
import org.apache.calcite.rel.logical.LogicalExchange;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalIntersect;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalMatch;
import org.apache.calcite.rel.logical.LogicalMinus;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableModify;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

/**
 * A converter of a Calcite plan into a source's native query that refuses every operator with
 * {@link UnsupportedTranslation}; subclasses override the visits of the operators their source can run.
 */
public abstract class RefusingRelShuttle extends RelShuttleImpl {

    /**
     * Used only to name the source in the error text.
     */
    private final String mSourceName;

    protected RefusingRelShuttle(final String theSourceName) {
        mSourceName = theSourceName;
    }

    /**
     * Always throws; the return type lets callers write "return unsupported(n)".
     */
    protected RelNode unsupported(RelNode theNode) {
        // RelOptUtil.toString renders the node with its inputs as an indented plan, so the message
        // shows the whole subtree below the refused node.
        throw new UnsupportedTranslation("Unsupported plan node for " + mSourceName + ": " + RelOptUtil.toString(theNode));
    }

    /**
     * The value of a literal offset or fetch of the node; any other expression is unsupported.
     */
    protected long longValue(RelNode theNode, RexNode theValue) {
        // unsupported always throws, so the cast below is reached only for a RexLiteral. Example:
        // a fetch of literal 10 gives 10L, while a fetch given as a dynamic parameter throws.
        if (!(theValue instanceof RexLiteral)) {
            unsupported(theNode);
        }
        return ((RexLiteral) theValue).getValueAs(Long.class);
    }

    @Override
    public RelNode visit(RelNode theNode) {
        // Catch-all for node types with no dedicated overload, so those are refused as well.
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(TableScan theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(TableFunctionScan theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalValues theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalFilter theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalCalc theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalProject theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalJoin theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalCorrelate theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalUnion theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalIntersect theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalMinus theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalAggregate theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalMatch theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalSort theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalExchange theNode) {
        return unsupported(theNode);
    }

    @Override
    public RelNode visit(LogicalTableModify theNode) {
        // Table modifications are refused like any other operator unless a subclass overrides
        // this.
        return unsupported(theNode);
    }
}
