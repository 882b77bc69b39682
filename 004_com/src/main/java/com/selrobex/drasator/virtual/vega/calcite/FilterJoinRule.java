package com.selrobex.drasator.virtual.vega.calcite;

import org.apache.calcite.rel.rules.FilterJoinRule.FilterIntoJoinRule;
import org.apache.calcite.rex.RexUtil;

/**
 * The rule that pushes filters above a join into the join condition and below it into its inputs, as the
 * translators of virtual graph queries use it: a condition goes into the join only when it is deterministic (one that
 * is not, like <code>RAND()</code>, must be evaluated once per result row, above the join), and an outer join whose
 * filter rejects the nulls of one side becomes an inner join (smart).
 */
public final class FilterJoinRule {

    public static final FilterIntoJoinRule FILTER_ON_JOIN =
            FilterIntoJoinRule.Config.DEFAULT
                    .withSmart(true)
                    .withPredicate((theJoin, theJoinType, theCondition) -> RexUtil.isDeterministic(theCondition))
                    .as(FilterIntoJoinRule.Config.class)
                    .toRule();

    private FilterJoinRule() {
    }
}
