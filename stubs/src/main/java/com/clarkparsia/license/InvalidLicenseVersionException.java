// Stand-in for com.clarkparsia.license.InvalidLicenseVersionException of the maker's licence library (not served): a
// licence for another version of the product. Its message names the product as "the product".
package com.clarkparsia.license;

public class InvalidLicenseVersionException extends InvalidLicenseException {

	public InvalidLicenseVersionException(final String theMessage) {
		super(theMessage);
	}
}
