package com.selrobex.drasator.index.dictionary;

/**
 * A QueryMappingDictionary is a MappingDictionary that has support for registering {@link PathSerializationContext}s.
 */
public interface QueryMappingDictionary extends MappingDictionary {

    /**
     * Registers the given path context
     *
     * @return The id under which the path context binding is stored
     */
    int registerPathSerializationContext(PathSerializationContext context);

    /**
     * Resets the registered path contexts, i.e. removes all registered contexts.
     */
    void resetPathSerializationContexts();

    /**
     * A query-local dictionary over the given one: new values get local ids, lookups fall through to theDict.
     */
    static QueryMappingDictionary create(MappingDictionary theDict) {
        return SimpleQueryMappingDictionary.create(theDict);
    }
}
