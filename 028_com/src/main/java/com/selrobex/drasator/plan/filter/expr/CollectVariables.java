package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Collect the Variables that are contained in an Expression
 */
public final class CollectVariables extends BaseExpressionVisitor {

	/**
	 * Variable names are integer ids. The set removes duplicates and keeps growing across visits
	 * until reset.
	 */
	private final Set<Integer> mVars = Sets.newHashSet();

	/**
	 * Return the Variables in the {@link Expression}, convenience method
	 */
	public static Set<Integer> vars(final Expression theValueProvider) {
		CollectVariables aVisitor = new CollectVariables();
		theValueProvider.accept(aVisitor);
		return aVisitor.getVars();
	}

	/**
	 * Return if the Expression contains a variable
	 */
	public static boolean hasVars(final Expression theValueProvider) {
		final MutableBoolean aResult = new MutableBoolean(false);
		theValueProvider.accept(new BaseExpressionVisitor() {

			@Override
			public void visit(final Variable theProvider) {
				super.visit(theProvider);
				aResult.setValue(true);
			}

			@Override
			public void visit(Exists theExists) {
				super.visit(theExists);
				// An Exists counts when its plan node has any variable. The OR keeps an earlier
				// true.
				aResult.setValue(aResult.booleanValue() || !theExists.getNode().getAllVars().isEmpty());
			}
		});

		return aResult.booleanValue();
	}

	/**
	 * Reset/clear the visitor
	 */
	public void reset() {
		mVars.clear();
	}

	/**
	 * Get the variables that were collected.  While the ValueProvider is visiting this visitor, concurrent modification
	 * may occur.
	 */
	public Set<Integer> getVars() {
		// This is the live set, not a copy, so later visits or reset change what callers hold.
		return mVars;
	}

	@Override
	public void visit(final Variable theProvider) {
		super.visit(theProvider);
		mVars.add(theProvider.getName());
	}

	@Override
	public void visit(Exists theExists) {
		super.visit(theExists);
		// Variables of the Exists subplan are included even though they are not expression
		// arguments.
		mVars.addAll(theExists.getNode().getAllVars());
	}
}
