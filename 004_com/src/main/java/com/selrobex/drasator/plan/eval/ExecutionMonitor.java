package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.eval.operator.Operator;

/**
 * Plan execution monitoring and event handling interface.
 */
public interface ExecutionMonitor {

   /**
    * Notification that operator execution has started.
    *
    * @param theOperator the operator
    */
   void executionStarted(Operator theOperator);

   /**
    * Notification that operator execution has ended.
    *
    * @param theOperator the operator
    */
   void executionEnded(Operator theOperator);
}
