/*
 * When visited, each variable reference whose binding name is not in the given set is replaced
 * with the False constant, using the parent tracked by ParentAwareValueProviderVisitor to swap the
 * child in place.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.filter.ParentAwareValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;

import java.util.Set;

final class RemoveUnusedVariables extends ParentAwareValueProviderVisitor {

	/**
	 * The set is stored by reference, so later changes to the caller's set change which variables
	 * are kept.
	 */
	private final Set<Integer> mVars;

	public RemoveUnusedVariables(final Set<Integer> theVarInfo) {
		mVars = theVarInfo;
	}

	@Override
	public void visit(VarBindingProvider theProvider) {
		if (!mVars.contains(theProvider.getBindingName())) {
			ValueProvider aParent = getParent();
			aParent.replaceChildNode(theProvider, ValueProviders.False());
		}
	}

}
