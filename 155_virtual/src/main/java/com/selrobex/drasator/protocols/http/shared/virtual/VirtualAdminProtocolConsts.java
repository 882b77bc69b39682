/*
 * Adds virtual graph names to the HTTP admin constants. They match the JSON keys used by
 * ListingOptions and UpdateOptions.
 */
package com.selrobex.drasator.protocols.http.shared.virtual;

import com.selrobex.drasator.protocols.http.HTTPAdminProtocolConsts;

public interface VirtualAdminProtocolConsts extends HTTPAdminProtocolConsts {

	String VIRTUAL = "virtual_graphs";
	
	String MAPPINGS = "mappings";
}
