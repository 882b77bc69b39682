package com.selrobex.drasator.plan.util;

/**
 * The different semantics used for replacing a term in a plan.
 *
 */
public enum ReplacementSemantics {
    /**
     * Direct substitution switching all instances of the variable/constant with their replacements
     */
    Substitution,
    /**
     * Join semantics that leaves the original term intact but adds a join on all newly projected
     * bindings
     */
    Join
}
