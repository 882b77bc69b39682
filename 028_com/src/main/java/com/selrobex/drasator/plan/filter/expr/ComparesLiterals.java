package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.LiteralComparator;

/**
 * Any Expression that compares values and can use a LiteralComparator.
 */
public interface ComparesLiterals extends Expression {
	/**
	 * Sets the comparator this expression uses when comparing literals.
	 */
	void setLiteralComparator(LiteralComparator theComparator);
}
