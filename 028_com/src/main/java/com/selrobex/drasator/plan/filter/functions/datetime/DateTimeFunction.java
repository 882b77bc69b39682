package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * <p>A marker interface for functions which return or operate on date/time expressions</p>
 *
 */
public interface DateTimeFunction extends Function {
}
