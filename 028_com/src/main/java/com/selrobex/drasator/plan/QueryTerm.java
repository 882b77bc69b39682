package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * A query term represents either a variable or a constant used in a triple pattern. 
 *
 * Variables are identified by index, and a name which is an offset into the variable
 * name map registered for a query.
 */
public interface QueryTerm extends Expression {

	/**
	 * NO_NAME (-1) and NO_INDEX (0) mark a term that has no name or no index.
	 */
	final int NO_NAME = -1;
	final long NO_INDEX = 0;

	boolean isConstant();

	boolean isVariable();

	ValueOrError getValue();

	long getIndex();

	int getName();

}
