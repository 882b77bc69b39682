package com.selrobex.drasator.security;

/**
 * <p>Represents the core resource types as enums. These are what we typically associate with either the Drasator system themselves
 * or are the types that may safely assume exist for the purpose that they are about.</p>
 *
 * @see com.selrobex.drasator.security.SecurityResourceType
 */
public enum CoreResourceType implements SecurityResourceType {
	ALL("*"),
	USER("user"),
	ROLE("role"),
	ROLE_ASSIGNMENT("role-assignment"),
	PERMISSION("permission"),
	DATABASE("db"),
	NAMED_GRAPH("named-graph"),
	DBMS_ADMIN("dbms-admin"),
        DATABASE_METADATA("metadata"),
	DATABASE_ADMIN("admin");

	private final String mLabel;

	private CoreResourceType(final String theLabel) {
		mLabel = theLabel;
	}

	@Override
	public String id() {
		return mLabel;
	}

	/**
	 * Matches the label, not the constant name, ignoring case: "DB" gives DATABASE, "database"
	 * gives null. Null or unknown text gives null.
	 */
	public static CoreResourceType fromString(String text) {
		if (text != null) {
			for (CoreResourceType b : CoreResourceType.values()) {
				if (text.equalsIgnoreCase(b.mLabel)) {
					return b;
				}
			}
		}
		return null;
	}
}
