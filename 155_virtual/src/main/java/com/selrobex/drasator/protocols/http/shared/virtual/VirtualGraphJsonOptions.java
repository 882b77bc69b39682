/*
 * Static factories, one for each virtual graph admin payload, that return the concrete options
 * classes typed only as JsonOptionsObject.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;

import java.util.Collection;
import java.util.Properties;

public final class VirtualGraphJsonOptions {

	/**
	 * The result differs from add only in having no name, and callers cannot tell them apart by
	 * the declared type.
	 */
	public static JsonOptionsObject update(Properties theProps, String theMappings) {
		return new UpdateOptions(theProps, theMappings);
	}
	
	public static JsonOptionsObject add(String theName, Properties theProps, String theMappings) {
		return new AddOptions(theName, theProps, theMappings);
	}
	
	/**
	 * Passes the collection through without copying it.
	 */
	public static JsonOptionsObject list(Collection<String> theGraphs) {
		return new ListingOptions(theGraphs);
	}

	public static JsonOptionsObject options(Properties theOptions) {
		return new PropertiesOptions(theOptions);
	}
}
