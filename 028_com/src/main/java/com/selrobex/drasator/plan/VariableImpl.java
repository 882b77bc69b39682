/*
 * Represents a query variable by a non-negative integer id, with no index or value of its own.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import org.openrdf.model.Value;

/**
 * Variable implementation.
 * 
 */
final class VariableImpl implements Variable {

    /**
     * Variable name.
     */
	private final int mName;

	public VariableImpl(final int theName) {
		// Negative ids are rejected with IllegalArgumentException.
		Preconditions.checkArgument(theName >= 0);

		mName = theName;
	}
	
	@Override
	public long getIndex() {
    	// Variables report index 0 and NO_VALUE because they are never constants.
    	return 0L;
    }
	
	@Override
	public Value getValue() {
		return NO_VALUE;
	}
	
	@Override
	public boolean isVariable() {
		return true;
	}

	@Override
	public int getName() {
		return mName;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}

		// Equality compares only ids, so it matches any Variable implementation with the same
		// getName result.
		if (theObject == null || !(theObject instanceof Variable)) {
			return false;
		}

		Variable aVar = (Variable)theObject;		
		return Objects.equal(mName, aVar.getName());
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName);
	}

	@Override
	public String toString() {
		return "Var(" + mName + ")";
	}
}
