/*
 * Wraps a dictionary index as a constant. The index is fixed at construction, and the value is
 * fetched from the dictionary only when getValue is first called, then cached for later calls.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

import org.openrdf.model.Value;

/**
 * <p>An implementation of {@link Constant} that lazily resolves values</p>
 */
final class LazyValueConstant implements Constant {

	private final MappingDictionary mDict;
	private Value mValue;
	private final long mIndex;

	public LazyValueConstant(final MappingDictionary theDict, final long theIndex) {
		mDict = theDict;
		mIndex = theIndex;
	}

	@Override
	public Value getValue() {
		// A null field means the value has not been fetched yet, so a dictionary that returns null
		// is queried again on every call.
		if (mValue == null) {
			mValue = mDict.getValue(mIndex);
		}

		return mValue;
	}

	@Override
	public long getIndex() {
		return mIndex;
	}

	@Override
	public int getName() {
		return -1;
	}

	@Override
	public String toString() {
		return getValue().stringValue();
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	public boolean isVariable() {
		return false;
	}
}
