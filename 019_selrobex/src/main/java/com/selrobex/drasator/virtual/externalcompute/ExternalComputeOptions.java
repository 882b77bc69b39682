/*
 * Option keys that configure external-compute materialization jobs.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.db.DatabaseOptions;

import java.util.Properties;

public class ExternalComputeOptions {

    /**
     * These three keys reuse the hint names, so values copied from hints by name line up with
     * them; compute name has no default, the other two default to an empty string.
     */
    public static final Option<String> COMPUTE_NAME = Option.create(ExternalComputeHints.EXTERNAL_COMPUTE_NAME.name());
    public static final Option<String> PARTITION_COLUMN_NAME = Option.create(ExternalComputeHints.EXTERNAL_COMPUTE_PARTITION_COLUMN.name(), "");
    public static final Option<String> CACHE_TARGET_DETAILS = Option.create(ExternalComputeHints.EXTERNAL_COMPUTE_CACHE_TARGET_DETAILS.name(), "");

    /**
     * Target and source graph names fall back to "default" when unset.
     */
    public static final Option<String> TARGET_GRAPH_NAME = Option.create("destination.named.graph", "default");
    public static final Option<String> TARGET_DATABASE_NAME = Option.create(DatabaseOptions.NAME.getName());

    public static final Option<String> SOURCE_GRAPH_NAME = Option.create("source.named.graph", "default");
    public static final Option<String> SOURCE_GRAPH_SMS_MAPPING = Option.create("source.graph.sms2.mapping");
    public static final Option<String> SOURCE_DATASOURCE = Option.create("source.datasource");
    public static final Option<Properties> SOURCE_DATASOURCE_PROPERTIES = Option.create("source.datasource.properties");
    
}
