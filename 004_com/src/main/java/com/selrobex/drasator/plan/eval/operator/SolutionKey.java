/*
 * Keys for solutions that can be copied and ordered against one another.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Copyable;

public interface SolutionKey extends Copyable<SolutionKey>, Comparable<SolutionKey> {
}
