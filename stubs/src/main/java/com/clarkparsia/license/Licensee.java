// Stand-in for the licensee of com.clarkparsia.license.License in the maker's licence library (not served): who a
// licence is given to.
package com.clarkparsia.license;

import java.util.Objects;

public final class Licensee {

	private final String mName;

	private final String mEmail;

	private final String mCompany;

	public Licensee(final String theName, final String theEmail, final String theCompany) {
		mName = Objects.requireNonNull(theName, "name");
		mEmail = Objects.requireNonNull(theEmail, "email");
		mCompany = theCompany;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}

	/**
	 * Null when the licence names no company.
	 */
	public String getCompany() {
		return mCompany;
	}

	/**
	 * e.g. {@code Jane Doe <jane@example.org>, Example Inc.}
	 */
	@Override
	public String toString() {
		return mName + " <" + mEmail + ">" + (mCompany == null || mCompany.isEmpty() ? "" : ", " + mCompany);
	}
}
