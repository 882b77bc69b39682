package com.selrobex.drasator.metadata;

/**
 * The groups that the configuration options of a database are listed under (in the options a server reports, and
 * in its documentation). {@link #getLabel()} is the name shown for the group.
 */
public enum OptionsCategory {

	DATABASE("Database"),

	FULL_TEXT_SEARCH("Full-text Search"),

	GRAPHQL("GraphQL"),

	ICV("Integrity Constraint Validation"),

	INDEX("Index"),

	QUERY("Query"),

	REASONING("Reasoning"),

	SECURITY("Security"),

	SPATIAL("Geospatial"),

	SQL("SQL"),

	TRANSACTION("Transaction"),

	VIRTUAL_GRAPHS("Virtual Graphs"),

	VOICEBOX("Voicebox");

	private final String mLabel;

	OptionsCategory(final String theLabel) {
		mLabel = theLabel;
	}

	/**
	 * The name shown for the group, e.g. "Full-text Search".
	 */
	public String getLabel() {
		return mLabel;
	}

	@Override
	public String toString() {
		return mLabel;
	}
}
