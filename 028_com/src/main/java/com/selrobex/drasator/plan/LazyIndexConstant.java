package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

import org.openrdf.model.Value;

/**
 * <p>An implementation of a {@link Constant} that does lazy loading of indexes.</p>
 */
final class LazyIndexConstant implements Constant {

	private final MappingDictionary mDict;
	private final Value mValue;
	/**
	 * -3 marks the index as not looked up yet.
	 */
	private long mIndex;

	public LazyIndexConstant(final MappingDictionary theDict, final Value theValue) {
		mDict = theDict;
		mValue = theValue;
		// -3 marks the index as not yet looked up
		mIndex = -3L;
	}

	@Override
	public Value getValue() {
		return mValue;
	}

	@Override
	public long getIndex() {
		if (mIndex == -3L) {
			// The result is stored. If the dictionary itself returns -3, the lookup repeats on
			// every call.
			mIndex = mDict.getID(mValue);
		}

		return mIndex;
	}

	@Override
	public String toString() {
		return getValue().stringValue();
	}

	@Override
	public int getName() {
		// A constant has no variable name, so it reports -1.
		return -1;
	}

	@Override
	public boolean isConstant() {
		return true;
	}

	public boolean isVariable() {
		return false;
	}
}
