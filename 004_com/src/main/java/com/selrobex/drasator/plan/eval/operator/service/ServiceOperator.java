/*
 * Marks a unary operator that also binds variables and can return the ServiceQuery it holds.
 */
package com.selrobex.drasator.plan.eval.operator.service;

import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

public interface ServiceOperator extends UnaryOperator, BindsVariables {

    ServiceQuery getServiceQuery();

}
