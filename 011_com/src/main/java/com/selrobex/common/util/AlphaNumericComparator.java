/*
 * Compares the toString forms of two objects by walking both in step. Where both have a digit, it
 * reads the whole digit run from each and compares the runs as numbers: first by length once
 * leading zeros are dropped, then digit by digit, so runs of any size never overflow. Other
 * characters compare one by one, lower-cased when case is ignored.
 */
package com.selrobex.common.util;

import java.util.Comparator;

/**
 * Orders the strings of objects so that runs of digits compare by their numeric value
 * ("file2" before "file10"); optionally ignoring case.
 */
public class AlphaNumericComparator implements Comparator<Object> {

	private final boolean mCaseSensitive;

	public AlphaNumericComparator() {
		this(true);
	}

	public AlphaNumericComparator(final boolean theCaseSensitive) {
		mCaseSensitive = theCaseSensitive;
	}

	@Override
	public int compare(final Object theFirst, final Object theSecond) {
		final String a = theFirst.toString(), b = theSecond.toString();
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			final char ca = a.charAt(i), cb = b.charAt(j);
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				final int aStart = i, bStart = j;
				while (i < a.length() && Character.isDigit(a.charAt(i))) {
					i++;
				}
				while (j < b.length() && Character.isDigit(b.charAt(j))) {
					j++;
				}
				// stripZeros keeps the last digit, so "000" becomes "0"; "a007" and "a7" then
				// compare as equal.
				final String aNum = stripZeros(a.substring(aStart, i)), bNum = stripZeros(b.substring(bStart, j));
				// A longer run without leading zeros is the larger number: "12" against "9"
				// returns 2 - 1 = 1.
				if (aNum.length() != bNum.length()) {
					return aNum.length() - bNum.length();
				}
				final int aCmp = aNum.compareTo(bNum);
				if (aCmp != 0) {
					return aCmp;
				}
			}
			else {
				final int aCmp = mCaseSensitive ? Character.compare(ca, cb)
				                                : Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
				if (aCmp != 0) {
					return aCmp;
				}
				i++;
				j++;
			}
		}
		// At least one string is used up here, and the remaining lengths decide: "file" against
		// "file2" returns 0 - 1 = -1.
		return (a.length() - i) - (b.length() - j);
	}

	private static String stripZeros(final String theDigits) {
		int k = 0;
		while (k < theDigits.length() - 1 && theDigits.charAt(k) == '0') {
			k++;
		}
		return theDigits.substring(k);
	}
}
