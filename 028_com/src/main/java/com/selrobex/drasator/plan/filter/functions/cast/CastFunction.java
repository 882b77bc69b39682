package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * Base interface for all cast functions.
 *
 */
public interface CastFunction extends Function {
}
