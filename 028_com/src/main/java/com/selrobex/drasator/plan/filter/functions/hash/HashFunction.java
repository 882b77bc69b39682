package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * Marker interface for hash functions
 */
public interface HashFunction extends Function {
}
