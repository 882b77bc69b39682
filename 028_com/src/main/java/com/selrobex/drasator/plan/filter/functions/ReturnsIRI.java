package com.selrobex.drasator.plan.filter.functions;

/**
 * Marks a function whose result, when it is not an error, is always an IRI.
 */
public interface ReturnsIRI {
}
