package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * Tagging interface for expressions which are string based
 */
public interface StringFunction extends Function {

}
