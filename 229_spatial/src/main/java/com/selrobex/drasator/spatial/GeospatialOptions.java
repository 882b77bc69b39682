/*
 * Defines, as static constants, the keys and typed metadata properties that configure and track a
 * database's geospatial index; the class itself cannot be instantiated. Each property is built
 * once at class load through the MetaProperty builder chain. The chain fixes its key and default
 * value, whether it belongs to the database or to the index, and whether it is readable,
 * creatable, writable or writable while online. Most properties also get a category, label and
 * description. Several defaults and description texts are derived from the numeric constants
 * MAX_LEVELS and DEFAULT_ERROR_PCT. Several properties are marked deprecated, yet they are still
 * built and exposed like the rest.
 */
package com.selrobex.drasator.spatial;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.OptionsCategory;

import java.util.UUID;

/**
 * <p>
 * Class for managing metadata options for the geospatial search index.
 * </p>
 * 
 */
public final class GeospatialOptions implements MetaPropertyProvider {
	/**
	 * Public so callers can refer to these settings by key string; SPATIAL_ENABLED and FEATURES
	 * below are built on these same keys.
	 */
	public static final String OPTION_SPATIAL_ENABLED = "spatial.enabled";
	public static final String OPTION_SPATIAL_FEATURES = "spatial.features";

	/**
	 * Kept private, so outside code reaches these settings only through the property constants
	 * built from them below.
	 */
	private static final String OPTION_SPATIAL_INDEX_DIRTY = "spatial.index.dirty";
	private static final String OPTION_SPATIAL_INDEX_STATE = "spatial.index.state";
	/**
	 * Key for WRITE_BUFFER_SIZE; the constant's name gives the unit of its 256 default as
	 * megabytes.
	 */
	private static final String PROP_WRITE_BUFFER_SIZE_IN_MB = "spatial.write.buffer.size";
	
	/**
	 * Key for the deprecated USE_JTS setting.
	 */
	private static final String OPTION_SPATIAL_USE_JTS = "spatial.use.jts";

	/**
	 * Key for SPATIAL_PRECISION, and also quoted by name inside the SPATIAL_ERROR_PCT description.
	 */
	private static final String OPTION_SPATIAL_PRECISION = "spatial.precision";
	private static final String OPTION_SPATIAL_ERROR_PCT = "spatial.error.percentage";

	/**
	 * Key for SPATIAL_RESULT_PAGE_SIZE; it uses an underscore in page_size, while the other keys
	 * are purely dotted.
	 */
	private static final String OPTION_RESULT_PAGE_SIZE = "spatial.result.page_size";
	
    private static final String OPTION_REMOVE_IN_TX = "spatial.remove.in.tx";

    /**
     * Public, like PROPERTY_DISTANCE_PRECISION, so both keys can be used as plain strings outside
     * this class.
     */
    public static final String PROPERTY_OPTIMIZE = "optimize.spatial";

    public static final String PROPERTY_DISTANCE_PRECISION = "spatial.distance.precision";
    
    /**
     * Default for SPATIAL_PRECISION, and also spliced into that property's description. Changing
     * it therefore changes both the default level count and the sentence about sub-meter
     * precision.
     */
    public static final int MAX_LEVELS = 11;

    /**
     * Default for SPATIAL_ERROR_PCT, held as a fraction rather than a percent. The description
     * turns it into a percent with one decimal by truncation: (int)(0.025 * 1000) = 25, then 25 /
     * 10D = 2.5, giving the text "0.025 (%2.5)". A value such as 0.0337 would show as 3.3, not
     * 3.4.
     */
    public static final double DEFAULT_ERROR_PCT = 0.025;

	/**
	 * Throws even when called through reflection, so the class only serves as a holder of static
	 * constants.
	 */
	private GeospatialOptions() {
		throw new AssertionError();
	}	

	/**
	 * Default false; deprecated, but still defined as a readable, creatable and writable database
	 * setting.
	 */
	@Deprecated
	public static final ConfigProperty<Boolean> USE_JTS = MetaProperty.config(OPTION_SPATIAL_USE_JTS, false)
	                                                                   .database()
	                                                                   .readable()
	                                                                   .creatable()
	                                                                   .writable()
	                                                                   .category(OptionsCategory.SPATIAL)
	                                                                   .label("Use JTS")
	                                                                   .description("Use JTS (Java Topology Suite) to support more complex spatial " +
	                                                                                "structures such as polygons.")
	                                                                   .build();

	/**
	 * Built with Option.create instead of the MetaProperty builder. It carries only a key and the
	 * default of 256, with no category, label, description or access flags.
	 */
	public static final Option<Integer> WRITE_BUFFER_SIZE = Option.create(PROP_WRITE_BUFFER_SIZE_IN_MB, 256);

    /**
     * Default false, so the geospatial index stays off unless this is set when the database is
     * created or written later.
     */
    public static final ConfigProperty<Boolean> SPATIAL_ENABLED = MetaProperty.config(OPTION_SPATIAL_ENABLED, false)
                                                                               .database()
                                                                               .readable()
                                                                               .creatable()
                                                                               .writable()
                                                                               .category(OptionsCategory.SPATIAL)
                                                                               .label("Enable Geospatial Search")
                                                                               .description("Enables the geospatial search index for the database.")
                                                                               .build();

	/**
	 * Defaults to MAX_LEVELS (11). It has creatable() but neither writable() nor
	 * writableWhileOnline(). Per its description, lower values give coarser but faster indexing;
	 * for example, 8 gives about +/- 50m.
	 */
	@Deprecated
	public static final ConfigProperty<Integer> SPATIAL_PRECISION = MetaProperty.config(OPTION_SPATIAL_PRECISION, MAX_LEVELS)
	                                                                            .database()
	                                                                            .readable()
	                                                                            .creatable()
	                                                                            .category(OptionsCategory.SPATIAL)
	                                                                            .label("Geospatial Precision")
	                                                                            .description("Specifies the precision used for the indexing of geospatial " +
	                                                                                         "data. The smaller the value, the less precision, but the better " +
	                                                                                         "the performance of geospatial queries. The default value is " + MAX_LEVELS +  
	                                                                                         " which yields sub-meter precision; a value of 8 will give a precision " +
	                                                                                         "+/- 50m.")
	                                                                            .build();

	/**
	 * Starts as Features.UNKNOWN, and the description marks it as maintained by the system. It is
	 * built with writableWhileOnline() but not writable(). The other values, POINTS and POLYGONS,
	 * separate point-only support from polygon support.
	 */
	public static final ConfigProperty<Features> FEATURES = MetaProperty.config(OPTION_SPATIAL_FEATURES, Features.UNKNOWN)
                                                                        .database()
	                                                                    .readable()
	                                                                    .writableWhileOnline()
	                                                                    .creatable()
	                                                                    .category(OptionsCategory.SPATIAL)
	                                                                    .label("Geospatial Features")
	                                                                    .description("Internally used by the system to keep track of what geospatial " +
	                                                                                 "features are used in the data.")
	                                                                    .build();
	
	/**
	 * Default is 8 significant digits, and per the description -1 means full precision. It is the
	 * only property here that sets both writable() and writableWhileOnline().
	 */
	@Deprecated
	public static final ConfigProperty<Integer> SPATIAL_DISTANCE_PRECISION = MetaProperty.config(PROPERTY_DISTANCE_PRECISION, 8)
	                                                                                     .database()
	                                                                                     .readable()
	                                                                                     .writable()
	                                                                                     .writableWhileOnline()
	                                                                                     .creatable()
	                                                                                     .category(OptionsCategory.SPATIAL)
	                                                                                     .label("Geospatial Distance Precision")
	                                                                                     .description("Specifies the precision used for the distance calculations. " +
	                                                                                                  "The value is the number of significant digits distances used to " +
	                                                                                                  "represent distances. Smaller numbers sacrifice precision for " +
	                                                                                                  "performance. The default is 8. A value of -1 can be provided to compute " +
	                                                                                                  "distances to the maximum precision.")
	                                                                                     .build();

	/**
	 * The description string is assembled once at class load from OPTION_SPATIAL_PRECISION and
	 * DEFAULT_ERROR_PCT. It therefore names the key "spatial.precision" and states the default as
	 * 0.025 (%2.5). Like SPATIAL_PRECISION, it is creatable but has no writable flag.
	 */
	@Deprecated
	public static final ConfigProperty<Double> SPATIAL_ERROR_PCT = MetaProperty.config(OPTION_SPATIAL_ERROR_PCT, DEFAULT_ERROR_PCT)
	                                                                           .database()
	                                                                           .readable()
	                                                                           .creatable()
	                                                                           .category(OptionsCategory.SPATIAL)
	                                                                           .label("Geospatial Error Percentage")
	                                                                           .description("A measure of acceptable error of the shape as a fraction. The " +
	                                                                                        "value roughly corresponds to the fraction of a shape\u2019s approximate " +
	                                                                                        "radius. This setting does not affect points which are always indexed " +
	                                                                                        "at the configured maximum precision as specified by " + 
	                                                                                        GeospatialOptions.OPTION_SPATIAL_PRECISION + 
	                                                                                        " but will affect other shapes. " +
	                                                                                        "The default value is " + 
	                                                                                        DEFAULT_ERROR_PCT + 
	                                                                                        " (%" + 
	                                                                                        (((int) (DEFAULT_ERROR_PCT * 1000)) / 10D) +
	                                                                                        ") and the " +
	                                                                                        "valid values are between 0 and 0.5 (50%). " +
	                                                                                        "Increasing this value will improve query performance as less " +
	                                                                                        "levels are used but results will be less accurate.")
	                                                                           .build();
	
    /**
     * Default is 100000 entries per page. Each page is held in memory during iteration, so this
     * value sets how much of a result is buffered at once. Unlike SPATIAL_RESULT_LIMIT, it is
     * writable() rather than writableWhileOnline().
     */
    public static final ConfigProperty<Integer> SPATIAL_RESULT_PAGE_SIZE = MetaProperty.config(OPTION_RESULT_PAGE_SIZE, 100000)
                                                                                       .database()
                                                                                       .creatable()
                                                                                       .readable()
                                                                                       .writable()
                                                                                       .category(OptionsCategory.SPATIAL)
                                                                                       .label("Geospatial Result Page Size")
                                                                                       .description("Specify the page size used for iteration over results from the spatial index. " +
                                                                                                    "A page is held in memory, so this count should NOT be large.")
                                                                                       .build();

	/**
	 * Its key is written inline rather than held in a named constant. The default is 10000, and -1
	 * returns every result. It caps only what the spatial index returns, not the rows of the
	 * enclosing query.
	 */
	@Deprecated
	public static final ConfigProperty<Integer> SPATIAL_RESULT_LIMIT = MetaProperty.config("spatial.result.limit", 10000)
	                                                                               .database()
	                                                                               .creatable()
	                                                                               .readable()
	                                                                               .writableWhileOnline()
	                                                                               .category(OptionsCategory.SPATIAL)
	                                                                               .label("Geospatial Result Limit")
	                                                                               .description("Specify the default limit on the number of results returned from a " +
	                                                                                            "geospatial query (-1 returns all results). This only limits the number " +
	                                                                                            "of results returned from the geospatial index, not from its containing query.")
	                                                                               .build();

	/**
	 * Default false. It has no category, label or description, so it lacks the display text most
	 * other settings get.
	 */
	public static final ConfigProperty<Boolean> OPTIMIZE = MetaProperty.config(PROPERTY_OPTIMIZE, false)
                                                                       .database()
                                                                       .creatable()
                                                                       .readable()
                                                                       .writableWhileOnline()
                                                                       .build();

	/**
	 * With the default true, features are removed inside the transaction. When false, deleted
	 * features stay in the index as phantoms, the condition GeospatialIndexState.Phantoms names.
	 * Index results must then be joined with the RDF index to drop them.
	 */
	public static final ConfigProperty<Boolean> REMOVE_IN_TX = MetaProperty.config(OPTION_REMOVE_IN_TX, true)
	                                                                       .database()
	                                                                       .creatable()
	                                                                       .readable()
	                                                                       .writable()
	                                                                       .category(OptionsCategory.SPATIAL)
	                                                                       .label("Remove Immediately")
	                                                                       .description("If true, remove spatial features from the spatial index immediately within the transaction. "
	                                                                                            + "Otherwise, spatial features are left in the index until a manual optimization "
	                                                                                            + "command clear them. Setting this option to false improves update performances significantly "
	                                                                                            + "but the results from the spatial index should be joined with the RDF index to exclude phantom "
	                                                                                            + "spatial features from query results.")
	                                                                       .build();

	/**
	 * Deprecated boolean flag, default true; it can only tell dirty from clean, while
	 * SPATIAL_INDEX_STATE below also has a Phantoms value.
	 */
	@Deprecated
	public static final ConfigProperty<Boolean> SPATIAL_INDEX_DIRTY = MetaProperty.config(OPTION_SPATIAL_INDEX_DIRTY, true)
	                                                                              .database()
	                                                                              .readable()
	                                                                              .writableWhileOnline()
	                                                                              .build();

	/**
	 * Default is GeospatialIndexState.Dirty, so a database with no recorded state reads as Dirty.
	 * It is writable only while online and has no category or label.
	 */
	public static final ConfigProperty<GeospatialIndexState> SPATIAL_INDEX_STATE = MetaProperty.config(OPTION_SPATIAL_INDEX_STATE, GeospatialIndexState.Dirty)
	                                                                                           .database()
	                                                                                           .readable()
	                                                                                           .writableWhileOnline()
	                                                                                           .build();

	/**
	 * Built with info() and a UUID type but no default value. It is scoped with index() rather
	 * than database(), and is readable only, with no creatable or writable flag.
	 */
	public static final InfoProperty<UUID> LAST_COMMIT_TX = MetaProperty.info("spatial.last.tx", UUID.class)
	                                                                    .index()
	                                                                    .readable()
	                                                                    .build();

    /**
     * Info property with default 1. It is declared as a plain MetaProperty rather than an
     * InfoProperty, and is given neither database() nor index() scope.
     */
    public static final MetaProperty<Integer> VERSION = MetaProperty.info("spatial.index.version", 1)
                                                                    .readable()
                                                                    .build();
}
