package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinType;

import java.util.function.Predicate;

/**
 * Join choice that allows only the join types accepted by the given predicate.
 */
class RestrictedJoinChoiceStrategy extends MainJoinChoiceStrategy {
	RestrictedJoinChoiceStrategy(Predicate<JoinType> theJoinEnabled) {
		mIsJoinEnabled = theJoinEnabled;
	}

	private final  Predicate<JoinType> mIsJoinEnabled;
	
	@Override
	boolean isEnabled(JoinType theType) {
		return mIsJoinEnabled.test(theType);
	}
	
	@Override
	public String toString() {
		return "Restricted strategy";
	}
}
