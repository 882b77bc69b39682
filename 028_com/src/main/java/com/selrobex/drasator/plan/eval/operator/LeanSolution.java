/*
 * Solution exposing a long register array, whose copy also returns a LeanSolution.
 */
package com.selrobex.drasator.plan.eval.operator;

public interface LeanSolution extends Solution {

    long[] getRegisters();

    @Override
    LeanSolution copy();
}
