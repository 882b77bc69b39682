/*
 * Declares a unary operator whose mode is either MATERIALISATION or REUSE.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface MaterialisationOperator extends UnaryOperator {
    MODE getMode();


    public enum MODE {
        MATERIALISATION,
        REUSE
    }
}
