/*
 * Builds a lookup table once, at class load. Every archetype found by service loading is
 * registered under both its URI string and its short name, and the result is then frozen into an
 * immutable map.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.util.ServiceLoaders;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseArchetypes {

	private DatabaseArchetypes() {}

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseArchetypes.class);

	/**
	 * All of the URIs and names mapped to their archetypes
	 */
	private static final ImmutableMap<String, DatabaseArchetype> mArchetypes;

	static {
		Map<String, DatabaseArchetype> aBuilder = Maps.newHashMap();

		LOGGER.debug("Database archetype init");

		for(DatabaseArchetype aOntology : ServiceLoaders.instancesOf(DatabaseArchetype.class)) {
			try {
				LOGGER.debug("Database archetype " + aOntology.getShortName() + " " + aOntology.getURI());

				// A key already taken keeps its first archetype; an exception from one archetype
				// is printed and skipped, though its URI key may already be in.
				putEntry(aBuilder, aOntology.getURI().toString(), aOntology);
				putEntry(aBuilder, aOntology.getShortName(), aOntology);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		mArchetypes = ImmutableMap.copyOf(aBuilder);
	}

	private static void putEntry(Map<String, DatabaseArchetype> theMap, final String theKey, final DatabaseArchetype theOntology) {
		if (theMap.containsKey(theKey)) {
			LOGGER.error("Database archetype identifier not unique: {}", theKey);
			return;
		}
		theMap.put(theKey, theOntology);
	}

	/**
	 * Returns null for an unknown identifier.
	 */
	public static DatabaseArchetype get(String theID) {
		return mArchetypes.get(theID);
	}
}
