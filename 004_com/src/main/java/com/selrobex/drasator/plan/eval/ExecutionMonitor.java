package com.selrobex.drasator.plan.eval;

import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.drasator.plan.eval.operator.Operator;

import java.util.function.Supplier;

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

   /**
    * Supplies the cancellation point of the execution; a monitor that cannot cancel gives points that never fire.
    */
   default Supplier<CancellationPoint> getCancellationPointSupplier() {
      return DummyCancellationPoint::new;
   }
}
