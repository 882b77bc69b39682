/*
 * Kinds of reasoning operator a reasoning plan node can carry.
 */
package com.selrobex.drasator.plan;

public enum ReasoningOperatorType {
    Hybrid_Type_Direct,
    Hybrid_Type,
    Hybrid_Property,
    TBox,
    TOP,
    Equality,
    SameAs
}
