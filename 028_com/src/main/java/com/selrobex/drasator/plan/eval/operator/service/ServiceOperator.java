/*
 * Describes an operator with one input that binds variables and runs the service query returned by
 * getServiceQuery. nonClosingDelegate lets an operator be handed on without the receiver's close
 * ending it.
 */
package com.selrobex.drasator.plan.eval.operator.service;

import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.DelegatingOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

public interface ServiceOperator extends UnaryOperator, BindsVariables {

    ServiceQuery getServiceQuery();

    /**
     * A null argument yields null; otherwise close is overridden to do nothing, so the argument
     * stays open until its owner closes it.
     */
    static Operator nonClosingDelegate(Operator theArg) {
        return theArg == null ? null : new DelegatingOperator(theArg) {
            @Override
            public void close() throws OperatorException {
                // noop
            }
        };
    }
}
