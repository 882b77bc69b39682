// Stand-in for com.clarkparsia.license.ExpiredLicenseException of the maker's licence library (not served): a licence
// whose term has ended.
package com.clarkparsia.license;

import java.util.Date;

public class ExpiredLicenseException extends Exception {

	private final Date mExpirationDate;

	public ExpiredLicenseException(final Date theExpirationDate) {
		super("The license expired on " + theExpirationDate);
		mExpirationDate = theExpirationDate;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}
}
