package com.selrobex.drasator.plan.eval.operator;

/**
 * An Operator that alters the actual results (bindings, grouping, ...) of the SPARQL query or a part thereof,
 * in contrast to the rest of the Algebra operators that implement the semantics of the graph patterns.
 *
 */
public interface SolutionModifier {

}
