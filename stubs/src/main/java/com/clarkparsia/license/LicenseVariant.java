// Stand-in for com.clarkparsia.license.LicenseVariant of the maker's licence library (not served): the edition of the
// product a licence is for.
package com.clarkparsia.license;

public enum LicenseVariant {
	Community,
	Developer,
	Enterprise
}
