/*
 * Immutable pair of a non-null name and a boolean, with value-based equals and hashCode.
 */
package com.selrobex.drasator.protocols.admin;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class NameAndFlag {

	private final String mName;

	private final boolean mFlag;

	public NameAndFlag(final String theName, final boolean theFlag) {
		mFlag = Preconditions.checkNotNull(theFlag);
		// checkNotNull throws NullPointerException on a null name, so mName is never null and
		// equals can call mName.equals directly.
		mName = Preconditions.checkNotNull(theName);
	}

	public String getName() {
		return mName;
	}

	public boolean booleanValue() {
		return mFlag;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof NameAndFlag) {
			final NameAndFlag aObj = (NameAndFlag) theObj;
			return aObj.mFlag == mFlag &&
				mName.equals(aObj.mName);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName, mFlag);
	}

	@Override
	public String toString() {
		return String.format("NameAndFlag(%s, %s)", mName, mFlag);
	}
}
