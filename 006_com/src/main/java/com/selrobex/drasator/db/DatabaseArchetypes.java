package com.selrobex.drasator.db;

import com.selrobex.common.util.ServiceLoaders;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds database archetypes in the classpath
 */
public class DatabaseArchetypes {

	/**
	 * Private Constructor.
	 */
	private DatabaseArchetypes() {

	}

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseArchetypes.class);
	/**
	 * Each archetype appears twice, under its URI string and under its short name, so get accepts
	 * either identifier.
	 */
	private static final ImmutableMap<String, DatabaseArchetype> mArchetypes;

	static {
        final Map<String, DatabaseArchetype> aBuilder = Maps.newHashMap();

        LOGGER.debug("Database archetype init");

        for (final DatabaseArchetype aOntology : ServiceLoaders.instancesOf(DatabaseArchetype.class)) {
            try {

            	LOGGER.debug("Database archetype " + aOntology.getShortName() + " " + aOntology.getURI());

            	// The URI is registered before the short name. On a collision the first archetype
            	// keeps the key, and the later one is logged and skipped for that key only. It
            	// stays reachable under its other identifier.
            	putEntry(aBuilder, aOntology.getURI().toString(), aOntology);
                putEntry(aBuilder, aOntology.getShortName(), aOntology);
            }
            catch (Exception theE) {
                // A failing archetype is printed and skipped so the rest still load. If the URI
                // entry was already added, it remains.
                theE.printStackTrace();
            }
        }

        mArchetypes = ImmutableMap.copyOf(aBuilder);
    }

	private static void putEntry(final Map<String, DatabaseArchetype> theMap, final String theKey, final DatabaseArchetype theOntology) {
        if (theMap.containsKey(theKey)) {
            LOGGER.error("Database archetype identifier not unique: {}", theKey);
        }
        else {
            theMap.put(theKey, theOntology);
        }
    }

	/**
	 * Get the DatabaseArchetype identified by <code>theID</code>.
	 * 
	 * @param theID the URI or short name of a database archetype
	 * @return the database archetype identified, or null if no such archetype is known
	 */
	public static DatabaseArchetype get(final String theID) {
	    // Returns null for an unknown identifier. The map is fixed once class initialization
	    // finishes.
	    return mArchetypes.get(theID);
	}
}
