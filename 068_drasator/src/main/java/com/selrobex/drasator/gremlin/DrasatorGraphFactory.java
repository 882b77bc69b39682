package com.selrobex.drasator.gremlin;

import com.selrobex.drasator.gremlin.structure.CachedDrasatorGraph;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;

import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 *  Simple utility to open a DrasatorGraph instance from a configuration, optionally with a cache
 * 
 *
 */
public final class DrasatorGraphFactory {
	private DrasatorGraphFactory() {
		throw new UnsupportedOperationException("This class is not instantiable.");
	}
	
	/**
	 * Because the cache flag defaults to true, a configuration without CACHE_ENABLED opens a
	 * CachedDrasatorGraph.
	 */
	public static Graph open(final Configuration theConfig){
        return DrasatorGraphConfiguration.reader(theConfig).cache()
		    ? CachedDrasatorGraph.open(theConfig)
		    : DrasatorGraph.open(theConfig);
	}
	
	/**
	 * theCached picks the graph class; every other argument is passed through unchanged.
	 */
	public static Graph open(final String theConnStr, final String theUser, final String thePass, final boolean theReasoningEnabled, String theNamedGraph, boolean theCached) {
		return theCached ? CachedDrasatorGraph.open(theConnStr, theUser, thePass, theReasoningEnabled, theNamedGraph) : DrasatorGraph.open(theConnStr, theUser, thePass, theReasoningEnabled, theNamedGraph);
	}
	
	/**
	 * Opens with only a connection string, using each class's openDefault settings.
	 */
	public static Graph open(final String theConnStr, boolean theCached) {
		return theCached ? CachedDrasatorGraph.openDefault(theConnStr) : DrasatorGraph.openDefault(theConnStr);
	}
}
