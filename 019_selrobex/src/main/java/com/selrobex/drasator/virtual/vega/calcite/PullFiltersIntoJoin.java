/*
 * Moves Filter conditions that sit directly under an inner or left Join into or above that Join.
 * matches admits only those join types and only when at least one input is a Filter. onMatch
 * strips each such Filter and keeps its condition, shifted to the Join's combined row. It then
 * rebuilds the Join over the unfiltered inputs, with the original condition plus the pulled
 * conditions, and adds a Filter above the Join for conditions that must not join the ON clause.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.mapping.IntPair;

/**
 * A rule to pull filters into joins
 */
public class PullFiltersIntoJoin extends RelOptRule {
    public static final PullFiltersIntoJoin INSTANCE = new PullFiltersIntoJoin();

    private PullFiltersIntoJoin() {
        super(operand(Join.class, operand(RelNode.class, any()), operand(RelNode.class, any())));
    }

    public boolean matches(RelOptRuleCall call) {
        Join j = call.rel(0);
        // Other join types such as RIGHT or FULL never fire the rule.
        switch(j.getJoinType()) {
            case INNER:
            case LEFT:
                return (call.rel(1) instanceof Filter || call.rel(2) instanceof Filter);
            default:
                return false;

        }
    }

    /**
     * Appends the filter's condition to filterAccum after shifting its field references by offset,
     * and returns the filter's input, which replaces the Filter in the rebuilt Join.
     */
    private static RelNode pullFilter(Filter old, List<RexNode> filterAccum, Set<Integer> keys, int offset) {
        filterAccum.add(RexUtil.shift(old.getCondition(), offset));
        return old.getInput();
    }

    @Override
    public void onMatch(final RelOptRuleCall call) {
        Join join = call.rel(0);
        RelNode left = call.rel(1);
        RelNode right = call.rel(2);
        List<RexNode> filter = new ArrayList<>();
        // Starts from the existing join condition, so pulled conditions are added to it rather
        // than replacing it.
        List<RexNode> joinCond = Lists.newArrayList(join.getCondition());
        JoinInfo joinInfo =  join.analyzeCondition();
        // Left and right key indexes of the equi-join pairs.
        List<IntPair> aPairs =  joinInfo.pairs();

        // for an outer join the left filter must stay above the join, not in the ON clause
        RelNode newLeft = left instanceof Filter?
                pullFilter((Filter)left,
                        (join.getJoinType() == JoinRelType.INNER)? joinCond: filter,
                        aPairs.stream().map(p -> p.source).collect(Collectors.toSet()),
                        0)
                        : left;

        // The right side's fields follow the left side's fields in the join row, so its condition
        // is shifted by the left field count. For example, with 3 left fields, right $1 becomes
        // $4.
        RelNode newRight = right instanceof Filter?
                pullFilter((Filter)right,
                        joinCond,
                        aPairs.stream().map(p -> p.target).collect(Collectors.toSet()),
                        left.getRowType().getFieldCount() )
                :
                right;

        // If neither input was a Filter nothing changes and no transformation is registered.
        if (newLeft != left || newRight != right) {
            RelNode r = call.builder().push(newLeft).push(newRight)
                    .join(join.getJoinType(), joinCond)
                    .filter(filter).build();
            call.transformTo(r);
        }

    }

}
