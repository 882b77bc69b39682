/*
 * Offers one static factory per options kind. Each factory forwards its arguments unchanged to a
 * constructor and returns the result as the shared JsonOptionsObject type, so callers need not
 * name the concrete classes, and no state is kept between calls.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;

import java.util.Collection;
import java.util.Properties;

public final class VirtualGraphJsonOptions {
	public static JsonOptionsObject update(String theDb, Properties theProps, String theMappings) {
		return new UpdateOptions(theDb, theProps, theMappings);
	}

	public static JsonOptionsObject add(String theName, String theDb, Properties theProps, String theMappings) {
		return new AddOptions(theName, theDb, theProps, theMappings);
	}

	public static JsonOptionsObject list(Collection<String> theGraphs) {
		return new ListingOptions(theGraphs);
	}

	public static JsonOptionsObject options(Properties theOptions) {
		return new PropertiesOptions(theOptions);
	}

	/**
	 * Arguments follow the ImportDbOptions constructor order, with the named graph before the
	 * remove-all flag.
	 */
	public static JsonOptionsObject importDb(String theDatabase, Properties theProps, String theMappings, String theNg, boolean theRemoveAll) {
		return new ImportDbOptions(theDatabase, theProps, theMappings, theNg, theRemoveAll);
	}
}
