/*
 * Fixed security resource kinds, each carrying a short text label that id() returns; ALL uses "*".
 */
package com.selrobex.drasator.security;

/**
 * <p>
 * Generic security resources in Drasator.
 * </p>
 *
 */
public enum DrasatorGenericSecurityResourceType implements GenericSecurityResourceType {

	ALL("*"),
	DATABASE("db"),
	NAMED_GRAPH("named-graph"),
	DATABASE_METADATA("metadata"),
	DATABASE_ADMIN("admin");
	
	private final String mLabel;
	
	private DrasatorGenericSecurityResourceType(final String theLabel) {
		mLabel = theLabel;
	}
	
	@Override
	public String id() {
		return mLabel;
	}

}
