/*
 * Lists the actions a permission can grant. Each constant holds a lowercase label from
 * SecurityConstants, which toString returns and fromString matches without regard to case.
 */
package com.selrobex.drasator.security;

/**
 * <p>Actions on resources
 */
public enum ActionType {
	READ(SecurityConstants.READ_PERMISSION),
	WRITE(SecurityConstants.WRITE_PERMISSION),
	CREATE(SecurityConstants.CREATE_PERMISSION),
	DELETE(SecurityConstants.DELETE_PERMISSION),
	REVOKE(SecurityConstants.REVOKE_PERMISSION),
	GRANT(SecurityConstants.GRANT_PERMISSION),
	EXECUTE(SecurityConstants.EXECUTE_PERMISSION),
	ALL(SecurityConstants.ALL_PERMISSION);

	private final String mLabel;

	ActionType(final String theLabel) {
		mLabel = theLabel;
	}

	@Override
	public String toString() {
		return mLabel;
	}

	/**
	 * Returns null, not an exception, for null or unmatched text; for example "WRITE" yields WRITE
	 * because the comparison ignores case.
	 */
	public static ActionType fromString(final String text) {
		if (text != null) {
			for (ActionType b : ActionType.values()) {
				if (text.equalsIgnoreCase(b.mLabel)) {
					return b;
				}
			}
		}
		return null;
	}
}
