/*
 * Declares a Connection that can also take entity resolution requests, each one described only by
 * the arguments of its single method.
 */
package com.selrobex.drasator.enityresolution.api;

import com.selrobex.drasator.api.Connection;

import java.util.Properties;

/**
 * Adds entity resolution to a Drasator connection.
 */
public interface EntityResolutionConnection extends Connection {
	
	/**
	 * Declares no return value and no checked exception. Settings beyond the typed arguments go in
	 * the options Properties table.
	 */
	public void resolveEntities(String source, String target, String entityType, String property, String strategyName, EntityResolutionType erType, boolean strict, Properties options);
}
