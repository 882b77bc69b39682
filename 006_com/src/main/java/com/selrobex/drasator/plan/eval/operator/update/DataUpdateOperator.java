/*
 * An update operator whose data is carried as an openrdf Graph.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import org.openrdf.model.Graph;

public interface DataUpdateOperator extends UpdateOperator {


    public Graph getGraph();
}
