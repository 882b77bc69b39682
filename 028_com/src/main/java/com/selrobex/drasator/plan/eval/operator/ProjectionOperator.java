/*
 * Declares a unary solution modifier that binds variables and exposes its Projection.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.Projection;

public interface ProjectionOperator extends UnaryOperator, SolutionModifier, BindsVariables {
    Projection getProjection();
}
