package com.selrobex.common.base;

/**
 * A three-valued boolean: true, false or not known.
 */
public enum Bool {
	TRUE, FALSE, UNKNOWN;

	public static Bool valueOf(final boolean theValue) {
		return theValue ? TRUE : FALSE;
	}

	public boolean isTrue() {
		return this == TRUE;
	}

	public boolean isFalse() {
		return this == FALSE;
	}

	public boolean isKnown() {
		return this != UNKNOWN;
	}
}
