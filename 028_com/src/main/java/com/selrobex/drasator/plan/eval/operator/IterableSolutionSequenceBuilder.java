/*
 * SolutionSequence.Builder that can also be iterated over Solution values.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface IterableSolutionSequenceBuilder extends SolutionSequence.Builder, Iterable<Solution> { }
