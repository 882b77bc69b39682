/*
 * SOURCE registers the handler reflectively, so Calcite's metadata queries for column uniqueness
 * on an UnwoundRel reach areColumnsUnique. Each queried column index is turned into the path it
 * projects, and those paths are compared with the relation's key.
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
 * Column-uniqueness handler for {@link UnwoundRel}: the queried columns are reported
 * as unique when their paths cover the non-empty key of the relation, otherwise
 * uniqueness is left unknown.
 */
public class MongoColumnUniqueness implements MetadataHandler<BuiltInMetadata.ColumnUniqueness> {

    public static final RelMetadataProvider SOURCE = ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.COLUMN_UNIQUENESS.method, new MongoColumnUniqueness());

    public MetadataDef<BuiltInMetadata.ColumnUniqueness> getDef() {
        return BuiltInMetadata.ColumnUniqueness.DEF;
    }

    public Boolean areColumnsUnique(UnwoundRel rel, RelMetadataQuery mq, ImmutableBitSet columns, boolean ignoreNulls) {
        // Each column index selects a projection entry whose first element is its path. Several
        // columns projecting the same path collapse into one.
        Set<PathRef> queriedPaths = columns.asSet().stream()
                .map(rel.getProjection()::get)
                .map(Pair::first)
                .collect(Collectors.toSet());

        // Example: with key {a, b}, queried paths {a, b, c} give true, while {a} gives null. An
        // empty key never gives true.
        if(!rel.getKey().isEmpty() && queriedPaths.containsAll(rel.getKey())) {
            return true;
        }

        return null;
    }
}
