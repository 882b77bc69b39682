// Stand-in for com.clarkparsia.license.LicenseType of the maker's licence library (not served): the terms a licence
// is given on.
package com.clarkparsia.license;

public enum LicenseType {
	Trial,
	Perpetual,
	Subscription
}
