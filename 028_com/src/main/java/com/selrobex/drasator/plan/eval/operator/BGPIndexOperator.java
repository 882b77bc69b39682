package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator that matches a BGP in the indexes.
 */
public interface BGPIndexOperator extends Operator, BindsVariables {
}
