package com.selrobex.drasator;

import com.selrobex.common.util.ServiceLoaders;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archetypes for database
 */
public class DatabaseArchetypes {

    /**
     * private constructor -- do not instantiate
     */
    private DatabaseArchetypes() {
    }

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseArchetypes.class);

    /**
     * Map of archetypes.  The key can be the short name or the ontology URI
     */
    private static final ImmutableMap<String, DatabaseArchetype> mArchetypes;

    static {
        // This runs once, when the class loads. Each archetype is registered under both its URI
        // string and its short name.
        Map<String, DatabaseArchetype> aBuilder = Maps.newHashMap();
        LOGGER.debug("Database archetype init");
        for (DatabaseArchetype aOntology : ServiceLoaders.instancesOf(DatabaseArchetype.class)) {
            // A failing provider is skipped without aborting the rest. If it fails after its URI
            // entry was added, that entry stays.
            try {
                LOGGER.debug("Database archetype " + aOntology.getShortName() + " " + aOntology.getURI());
                putEntry(aBuilder, aOntology.getURI().toString(), aOntology);
                putEntry(aBuilder, aOntology.getShortName(), aOntology);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       mArchetypes = ImmutableMap.copyOf(aBuilder);
    }

    /**
     * Put entry in map if key not already present for another archetype.
     * @param theMap        the working map for the entries
     * @param theKey        the key
     * @param theOntology   the value
     */
    private static void putEntry(final Map<String, DatabaseArchetype> theMap,
                                 final String theKey,
                                 final DatabaseArchetype theOntology) {
        // The first registration wins, and later duplicates are logged and dropped. Which
        // archetype keeps a contested key therefore follows service-loader order.
        if (theMap.containsKey(theKey)) {
            LOGGER.error("Database archetype " +
                         "identifier not unique: {}", theKey);
        } else {
            theMap.put(theKey, theOntology);
        }
    }

    /**
     * @param theID the database archetype name or URI
     * @return the database archetype if found;  otherwise null
     */
    public static DatabaseArchetype get(final String theID) {
        // An unknown name or URI returns null.
        return mArchetypes.get(theID);
    }
}
