// Stand-in for com.clarkparsia.license.InvalidLicenseException of the maker's licence library (not served): a licence
// file that is missing, unreadable as a licence or not accepted.
package com.clarkparsia.license;

public class InvalidLicenseException extends Exception {

	public InvalidLicenseException(final String theMessage) {
		super(theMessage);
	}

	public InvalidLicenseException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
