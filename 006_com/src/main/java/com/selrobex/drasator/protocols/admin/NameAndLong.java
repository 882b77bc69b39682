/*
 * Immutable pair of a name and a long, equal only when both match. The name is not checked, so a
 * null name makes equals throw NullPointerException once the longs match.
 */
package com.selrobex.drasator.protocols.admin;

import com.google.common.base.Objects;

public final class NameAndLong {

	private final String mName;

	private final long mLong;

	public NameAndLong(final String theName, final long theLong) {
		mName = theName;
		mLong = theLong;
	}

	public String getName() {
		return mName;
	}

	public long longValue() {
		return mLong;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof NameAndLong) {
			final NameAndLong aObj = (NameAndLong) theObj;
			return aObj.mLong == mLong &&
				mName.equals(aObj.mName);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName, mLong);
	}

	@Override
	public String toString() {
		return String.format("NameAndLong(%s, %s)", mName, mLong);
	}
}
