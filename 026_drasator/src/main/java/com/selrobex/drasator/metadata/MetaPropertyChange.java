package com.selrobex.drasator.metadata;

import java.util.Objects;

/**
 * A change of a property: the property's name and the text of the value it is changed to. Stored as a property
 * value by {@link ByteIO}.
 */
public final class MetaPropertyChange {

	private final String mPropertyName;

	private final String mNewValue;

	public MetaPropertyChange(final String thePropertyName, final String theNewValue) {
		mPropertyName = Objects.requireNonNull(thePropertyName);
		mNewValue = Objects.requireNonNull(theNewValue);
	}

	/**
	 * The name of the changed property.
	 */
	public String getPropertyName() {
		return mPropertyName;
	}

	/**
	 * The text of the property's new value.
	 */
	public String getNewValue() {
		return mNewValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof MetaPropertyChange)) {
			return false;
		}
		final MetaPropertyChange aOther = (MetaPropertyChange) theObj;
		return mPropertyName.equals(aOther.mPropertyName) && mNewValue.equals(aOther.mNewValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mPropertyName, mNewValue);
	}

	@Override
	public String toString() {
		return mPropertyName + "=" + mNewValue;
	}
}
