/*
 * An expression that can give its value as a primitive long and can read its value from a
 * solution's variable cursor.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.eval.operator.Solution;

public interface ProvidesLong extends Expression {

	public long longValue(ValueSolution theValueSolution);

	public void readValue(Solution.VariableCursor theVarCursor, Solution theBindings);
}
