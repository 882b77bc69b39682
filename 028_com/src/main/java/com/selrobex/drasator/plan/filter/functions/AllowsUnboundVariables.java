package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;

/**
 * Indicates that this function can, without error, have an unbound variable as an argument to it. Examples would be isBlank() \ isURI() functions which return false for unbound variables but not an error
 *
 */
public interface AllowsUnboundVariables extends Expression {}
