/*
 * Plugs into Calcite's reflective metadata framework so that row count queries on an UnwoundRel
 * are answered by getRowCount below.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * Row count metadata handler for {@link UnwoundRel} which uses the
 * row count estimate held by the rel itself.
 */
public class MongoRowCount implements MetadataHandler<BuiltInMetadata.RowCount> {
    /**
     * Calcite's reflective provider dispatches ROW_COUNT calls to the getRowCount overload whose
     * first parameter matches the rel's class; SOURCE must be in the metadata provider chain for
     * it to apply.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(
                    BuiltInMethod.ROW_COUNT.method, new MongoRowCount());

    public MetadataDef<BuiltInMetadata.RowCount> getDef() {
        return BuiltInMetadata.RowCount.DEF;
    }

    public Double getRowCount(UnwoundRel rel, RelMetadataQuery mq) {
        return rel.getRowCount();
    }
}
