package com.selrobex.drasator.spatial;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

import java.util.UUID;

/**
 * Geospatial plugin options
 */
public final class GeospatialOptions implements MetaPropertyProvider {

    public static final String OPTION_SPATIAL_ENABLED = "spatial.enabled";

    /**
     * The state property under this key defaults to Dirty, so the index counts as out of sync
     * until it is marked Clean.
     */
    private static final String OPTION_SPATIAL_INDEX_STATE = "spatial.index.state";

    private static final String PROP_WRITE_BUFFER_SIZE_IN_MB = "spatial.write.buffer.size";

    /**
     * If enabled, use JTS to perform operations.
     */
    private static final String OPTION_SPATIAL_USE_JTS = "spatial.use.jts";


	/**
	 * Shared key: the PRECISION option and the SPATIAL_PRECISION property both use this name and
	 * both default to MAX_LEVELS.
	 */
	private static final String OPTION_SPATIAL_PRECISION = "spatial.precision";

    /**
     * Default tree depth. At x4 granularity per level, 11 levels give 4^11 = 4,194,304 cells at
     * the finest level.
     */
    public static final int MAX_LEVELS = 11;

	private GeospatialOptions() {
        // Holds constants only; throwing also blocks creating an instance through reflection.
        throw new AssertionError();
    }

    public static final Option<Boolean> USE_JTS = Option.create(OPTION_SPATIAL_USE_JTS, false);

    /**
     * How many geometries to buffer writes in memory until writing out to disk. A higher number is better for bulk operations,
     * while lower for random writes. (Default: 256). The larger this value is set, the more memory will be consumed when writing
     * features and the longer it will take to commit a transaction.
     */
    public static final Option<Integer> WRITE_BUFFER_SIZE = Option.create(PROP_WRITE_BUFFER_SIZE_IN_MB, 256);

    /**
     * The maximum number of query results for a spatial query. After this number, the spatial query is exhausted.
     */
    public static final Option<Integer> RESULT_LIMIT = Option.create("spatial.result.limit", 100);

	/**
	 * Spatial grid tree granularity (max levels)
	 */
	public static final Option<Integer> PRECISION = Option.create(OPTION_SPATIAL_PRECISION, MAX_LEVELS);

    /**
     * Readable, creatable and writable; SPATIAL_PRECISION below lacks writable(), unlike this
     * property.
     */
    public static final ConfigProperty<Boolean> SPATIAL_ENABLED =
    		MetaProperty.config(OPTION_SPATIAL_ENABLED, false)
                        .database()
                        .readable()
                        .creatable()
                        .writable().build();

	/**
	 * Configuration: Precision of the spatial grid tree.  Each "level" results in x4 times the granularity
	 */
	public static final ConfigProperty<Integer> SPATIAL_PRECISION =
			MetaProperty.config(OPTION_SPATIAL_PRECISION, MAX_LEVELS)
							.database()
							.readable()
							.creatable().build();

    /**
     * Configuration: If spatial is enabled, the how up to date is the index?
     */
    public static final ConfigProperty<GeospatialIndexState> SPATIAL_INDEX_STATE =
        MetaProperty.config(OPTION_SPATIAL_INDEX_STATE, GeospatialIndexState.Dirty)
                    .database()
                    .writableWhileOnline().build();

    /**
     * Info: Tracks the information on what the last transaction we've written.
     */
    public static final InfoProperty<UUID> LAST_COMMIT_TX =
            MetaProperty.info("spatial.last.tx", UUID.class)
                        .index()
                        .readable().build();

	/**
	 * Info: Which version of data is stored on disk
	 */
	public static final MetaProperty<Integer> VERSION =
			MetaProperty.info("spatial.index.version", 1)
							.readable().build();
}
