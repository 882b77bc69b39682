// Stand-in for com.clarkparsia.license.Licenses of the maker's licence library (not served): the texts that tell how
// long a licence and its support term run.
package com.clarkparsia.license;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class Licenses {

	private Licenses() {
	}

	/**
	 * How long until the licence expires: e.g. {@code 12 days}, {@code less than a day}, {@code never} for a licence
	 * that does not expire, or {@code expired 3 days ago}.
	 */
	public static String getDurationInfo(final License theLicense) {
		return describe(theLicense.getExpirationDate(), "never", "expired");
	}

	/**
	 * How long the maintenance and support term runs: e.g. {@code 200 days}, {@code unlimited}, or
	 * {@code ended 3 days ago}.
	 */
	public static String getDaysLeftWithMaintenance(final License theLicense) {
		return describe(theLicense.getSupportEndDate(), "unlimited", "ended");
	}

	private static String describe(final Date theEnd, final String theNoEnd, final String thePast) {
		if (theEnd == null) {
			return theNoEnd;
		}

		final long aMillisLeft = theEnd.getTime() - System.currentTimeMillis();
		if (aMillisLeft < 0) {
			return thePast + " " + days(TimeUnit.MILLISECONDS.toDays(-aMillisLeft)) + " ago";
		}

		final long aDays = TimeUnit.MILLISECONDS.toDays(aMillisLeft);
		return aDays == 0 ? "less than a day" : days(aDays);
	}

	private static String days(final long theDays) {
		return theDays == 1 ? "1 day" : theDays + " days";
	}
}
