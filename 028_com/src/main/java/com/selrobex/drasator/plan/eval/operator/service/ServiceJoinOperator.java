/*
 * Service join operator that exposes its service query and binds variables, plus a helper for
 * sharing an argument operator without handing over its closing.
 */
package com.selrobex.drasator.plan.eval.operator.service;

import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.DelegatingOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

public interface ServiceJoinOperator extends UnaryOperator, BindsVariables {

    public ServiceQuery getServiceQuery();

    /**
     * Null stays null; otherwise the wrapper forwards every call except close, so the wrapped
     * operator stays open for whoever owns it.
     */
    static Operator nonClosingDelegate(Operator theArg) {
        return theArg == null ? null : new DelegatingOperator(theArg){
            @Override
            public void close() throws OperatorException {
                // do nothing
            }
        };
    }

}
