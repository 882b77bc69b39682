package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinType;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Join choice that allows only the join types accepted by the given predicate.
 */
class RestrictedJoinChoiceStrategy extends MainJoinChoiceStrategy {
	RestrictedJoinChoiceStrategy(Predicate<JoinType> theJoinEnabled) {
		mIsJoinEnabled = theJoinEnabled;
	}

	/**
	 * Allows the join types that the restrictions don't disable (a type with no entry is enabled).
	 */
	RestrictedJoinChoiceStrategy(Map<JoinType, JoinTypeState> theRestrictions) {
		this(theJoinType -> theRestrictions.get(theJoinType) != JoinTypeState.DISABLED);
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
