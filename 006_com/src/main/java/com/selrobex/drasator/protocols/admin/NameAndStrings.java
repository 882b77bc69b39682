/*
 * Pairs a name with a collection of strings; equals and hashCode defer to the collection's own
 * equality.
 */
package com.selrobex.drasator.protocols.admin;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import java.util.Collection;

public final class NameAndStrings {

	private final String mName;

	private final Collection<String> mStringsList;

	public NameAndStrings(final String theName, final Collection<String> theStringsList) {
		mName = theName;
		// The caller's collection is kept rather than copied, so its later changes are seen here.
		mStringsList = theStringsList;
	}

	public String getName() {
		return mName;
	}

	public Collection<String> getStringList() {
		return mStringsList;
	}

	@Override
	public boolean equals(Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		if (theObj instanceof NameAndStrings) {
			final NameAndStrings aObj = (NameAndStrings) theObj;
			// Equality follows the collection type's contract, so a List and a Set holding the
			// same strings are not equal.
			return mStringsList.equals(aObj.mStringsList) &&
				mName.equals(aObj.mName);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName, mStringsList);
	}

	@Override
	public String toString() {
		// No null substitute is set, so a null element makes Joiner throw NullPointerException.
		return String.format("NameAndStrings(%s, [%s])", mName, Joiner.on(", ").join(mStringsList));
	}
}
