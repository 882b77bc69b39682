/*
 * Enumerates the kinds of reasoning operator a reasoning plan node can carry.
 */
package com.selrobex.drasator.plan;

public enum ReasoningOperatorType {
    
    Hybrid_Type_Direct,
    Hybrid_Type,
    Hybrid_Property,
    TBox, TOP, Canonicalize, SameAs, Pellet, Expand;
    
}
