/*
 * Lifts a TableExpressionQuery above the node that consumes it: when a parent has exactly one
 * TableExpressionQuery input, that input is replaced by the query's body. The rewritten parent
 * then becomes the second input of a copied TableExpressionQuery whose first input is the table
 * expression. INSTANCE matches any node with such a child in any input position, and onMatch
 * performs the rewrite through the rule call.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import static org.apache.calcite.plan.RelOptRule.any;
import static org.apache.calcite.plan.RelOptRule.operand;
import static org.apache.calcite.plan.RelOptRule.unordered;

import com.selrobex.common.base.Pair;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptRuleOperand;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;

public class TableExpressionQueryNormalizeRule extends RelOptRule {
    public static final TableExpressionQueryNormalizeRule INSTANCE = new TableExpressionQueryNormalizeRule(
            operand(RelNode.class, unordered(operand(TableExpressionQuery.class, any())))
    );

    public TableExpressionQueryNormalizeRule(RelOptRuleOperand operand) {
        super(operand);
    }

    @Override
    public void onMatch(RelOptRuleCall call) {
        RelNode parent = call.rel(0);
        TableExpressionQuery tableExprQuery = call.rel(1);

        // Inputs are unwrapped from HepRelVertex to see the real node, so the rule expects inputs
        // wrapped that way, as under a Hep planner. The result is the set of input positions that
        // hold a TableExpressionQuery.
        final Set<Integer> tableExprQueryIndexes = IntStream.range(0, parent.getInputs().size())
                .mapToObj(i -> Pair.create(i, ((HepRelVertex) parent.getInput(i)).getCurrentRel()))
                .filter(p -> p.second instanceof TableExpressionQuery)
                .map(Pair::first)
                .collect(Collectors.toSet());

        Preconditions.checkArgument(tableExprQueryIndexes.size() == 1, "Cannot combine query with multiple table expression queries %s", tableExprQuery);

        List<RelNode> newInputs = Lists.newArrayList(parent.getInputs());
        // With the single index known, a join with inputs [scan, teq] gives {1}. newInputs becomes
        // [scan, body], and the output is TEQ(tableExpr, join(scan, body)).
        newInputs.set(Iterables.getLast(tableExprQueryIndexes), tableExprQuery.getBody());

        // Push table expression query up
        final RelNode pushedParent = parent.copy(parent.getTraitSet(), newInputs);
        call.transformTo(
                tableExprQuery.copy(tableExprQuery.getTraitSet(), Lists.newArrayList(tableExprQuery.getTableExpr(), pushedParent))
        );
    }
}
