package com.selrobex.drasator.plan.filter.functions;

/**
 * Marks a function whose result, when it is not an error, is always a string literal.
 */
public interface ReturnsString {
}
