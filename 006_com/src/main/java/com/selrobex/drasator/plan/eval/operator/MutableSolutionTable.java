package com.selrobex.drasator.plan.eval.operator;

/**
 * A SolutionTable which can also be added to.
 *
 */
public interface MutableSolutionTable extends SolutionTable, MutableSolutionSequence {

}
