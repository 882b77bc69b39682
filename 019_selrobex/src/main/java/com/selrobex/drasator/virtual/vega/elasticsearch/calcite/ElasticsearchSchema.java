/*
 * Exposes a fixed list of Elasticsearch indexes as Calcite tables. The constructor eagerly builds
 * one ElasticsearchTable per index name. Each table gets its own ElasticsearchTransport, which
 * shares the client, mapper and fetch size, together with any extra unique key sets configured for
 * that index. Tables read their mappings when they are built, so every index is contacted while
 * the schema is being constructed, and getTableMap then returns the resulting immutable map.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.elasticsearch.client.RestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a schema in Elasticsearch.
 *
 */
public class ElasticsearchSchema extends AbstractSchema {

    public static final String DEFAULT_SCHEMA = "_DEFAULT_";

    private static final Logger LOGGER = LoggerFactory.getLogger(ElasticsearchSchema.class);

    private final RestClient client;
    private final ObjectMapper mapper;
    /**
     * May be null. It is keyed by index name, and each value is a set of column-name sets that are
     * declared unique.
     */
    private final Map<String, Set<Set<String>>> uniqueKeySets;
    private final Map<String, Table> tableMap;
    private final int fetchSize;

    public ElasticsearchSchema(RestClient client,
                               ObjectMapper mapper,
                               Iterable<String> indexes,
                               Map<String, Set<Set<String>>> uniqueKeySets) {
        this.client = Objects.requireNonNull(client, "client");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        Objects.requireNonNull(indexes, "indexes");
        // Must be assigned before createTables runs, because each transport receives it; moving it
        // below the createTables call would pass 0 instead.
        fetchSize = 5196;
        this.uniqueKeySets = uniqueKeySets;
        tableMap = createTables(indexes);
    }

    @Override
    protected Map<String, Table> getTableMap() {
        return tableMap;
    }

    private Map<String, Table> createTables(Iterable<String> indexes) {
        final ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
        for (String index : indexes) {
            // The Guava builder rejects duplicate keys, so an index listed twice makes build()
            // throw and the schema fails to construct.
            builder.put(index, new ElasticsearchTable(new ElasticsearchTransport(client, mapper, index, fetchSize),
                    getUniqueKeySets(index)));
        }
        return builder.build();
    }

    /**
     * Returns null when no map was given or when the index has no entry; the table treats null as
     * having no additions.
     */
    private Set<Set<String>> getUniqueKeySets(String index) {
        Set<Set<String>> keySetsForTable = null;
        if (uniqueKeySets != null) {
            keySetsForTable = uniqueKeySets.get(index);
            if (keySetsForTable == null) {
                LOGGER.debug("No unique key set additions for " + index);
            } else {
                LOGGER.debug("Adding unique key sets for " + index + ": " + keySetsForTable);
            }
        }
        return keySetsForTable;
    }
}
