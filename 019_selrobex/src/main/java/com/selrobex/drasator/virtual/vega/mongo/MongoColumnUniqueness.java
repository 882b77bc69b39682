/*
 * A Calcite metadata handler for column uniqueness. Calcite dispatches uniqueness queries for an
 * UnwoundRel to areColumnsUnique through the reflective SOURCE provider. The method maps each
 * requested column through the relation's projection to a path and answers true when those paths
 * cover a whole key.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * Reports the columns of an {@link UnwoundRel} as unique when their paths cover one of the relation's keys.
 */
public class MongoColumnUniqueness implements MetadataHandler<BuiltInMetadata.ColumnUniqueness> {

    /**
     * Must be chained into the planner's metadata provider for this handler to be consulted.
     */
    public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.COLUMN_UNIQUENESS.method, new MongoColumnUniqueness());

    @Override
    public MetadataDef<BuiltInMetadata.ColumnUniqueness> getDef() {
        return BuiltInMetadata.ColumnUniqueness.DEF;
    }

    public Boolean areColumnsUnique(UnwoundRel rel, RelMetadataQuery mq, ImmutableBitSet columns, boolean ignoreNulls) {
        // Example: projection 0 to _id and 1 to name, key {_id}; columns {0,1} cover the key and
        // give true, while {1} alone does not.
        Set<PathRef> queriedPaths = columns.asSet().stream()
                .map(rel.getProjection()::get)
                .map(Pair::first)
                .collect(Collectors.toSet());

        if (rel.getKeys().stream().anyMatch(queriedPaths::containsAll)) {
            return true;
        }

        // Null tells Calcite the answer is unknown, not false; the ignoreNulls flag plays no part
        // in the result.
        return null;
    }
}
