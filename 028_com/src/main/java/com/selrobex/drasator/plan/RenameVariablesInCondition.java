package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.VariableBinding;

import java.util.Map;

/**
 * <p>An {@link com.selrobex.drasator.plan.filter.ExpressionVisitor} which recurses through a filter expression rewriting all
 * {@link VariableBinding} {@link com.selrobex.drasator.plan.filter.expr.ValueExpr}s 
 * according to {@code mMap}. This is used internally by {@link RenameVariables}.</p>
 */
final class RenameVariablesInCondition extends ParentAwareExpressionVisitor {

	/**
	 * Old binding name to new binding name.
	 */
	private final Map<Integer, Integer> mMap;
	RenameVariablesInCondition(final Map<Integer, Integer> theMap) {
		mMap = theMap;
	}

	@Override
	public void visit(final VariableBinding theProvider) {
		// Only bindings whose name is a key are replaced. The replacement swaps the argument
		// inside its parent expression, so a parent must be set whenever a binding is visited.
		if (mMap.containsKey(theProvider.getBindingName())) {
			VariableBinding aProvider = new VariableBinding(mMap.get(theProvider.getBindingName()));
			getParent().replaceArg(theProvider, aProvider);
		}
	}
}
