/*
 * A marker operator type for update sequences; it adds no members to Operator.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.eval.operator.Operator;

public interface UpdateSequenceOperator extends Operator {

    // empty
}
