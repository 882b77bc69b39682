/*
 * A constant that at first holds only a dictionary index. It decodes its value through
 * MappingDictionary.getValue on the first getValue call and caches the result in mValue. Equality
 * and hashing use only the index, so a lazy constant equals any Constant with the same index,
 * whether or not either has been decoded.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.primitives.Longs;

/**
 * <p>Value is evaluated from dictionary only when {@link #getValue()} is called.</p>
 *
 */
public class LazyValueConstant extends ConstantImpl {
	protected final MappingDictionary mDictionary;

	public LazyValueConstant(long theIndex, MappingDictionary theDictionary) {
		super(theIndex);

		mDictionary = theDictionary;
	}

	private LazyValueConstant(LazyValueConstant theConstant) {
		// Reading theConstant.getValue() here decodes and caches the source constant's value.
		super(theConstant.getValue(), theConstant.getIndex());
		mDictionary = theConstant.mDictionary;
	}

	@Override
	public ValueOrError getValue() {
		if (mValue == null) {
			mValue = ValueOrError.General.of(mDictionary.getValue(mIndex, true));
		}
		return mValue;
	}

	@Override
	public int hashCode() {
		return Longs.hashCode(mIndex);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (theObj == null) {
			return false;
		}
		if (theObj instanceof Constant) {
			final Constant aConstant = (Constant) theObj;
			return mIndex == aConstant.getIndex();
		}
		else {
			return false;
		}
	}

	@Override
	public Constant copy() {
		// Once the value is decoded, the copy is a plain ConstantImpl with the cached value and
		// the same index. Otherwise a lazy copy that shares the same dictionary is made.
		return mValue != null ? new ConstantImpl(mValue, mIndex) : new LazyValueConstant(this);
	}
}
