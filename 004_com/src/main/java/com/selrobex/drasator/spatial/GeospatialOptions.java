/*
 * Declares the keys, defaults and access flags for the geospatial settings of a database, exposed
 * as static properties built with the MetaProperty builders plus one plain Option. Each config
 * property is marked database-scoped, and the builder calls on each decide whether it can be read,
 * set at creation, changed afterwards, or changed while the database is online. The class is never
 * instantiated; callers read the static fields directly.
 */
package com.selrobex.drasator.spatial;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

import java.util.UUID;

public final class GeospatialOptions implements MetaPropertyProvider {

    public static final int NO_LIMIT = -1;

    public static final String OPTION_SPATIAL_ENABLED = "spatial.enabled";
    /**
     * The key name says "dirty" and backs SPATIAL_INDEX_DIRTY, which defaults to true.
     */
    private static final String OPTION_SPATIAL_INDEX_STATE = "spatial.index.dirty";
    /**
     * Backs WRITE_BUFFER_SIZE, whose default is 256.
     */
    private static final String PROP_WRITE_BUFFER_SIZE_IN_MB = "spatial.write.buffer.size";
    /**
     * Backs USE_JTS.
     */
    private static final String OPTION_SPATIAL_USE_JTS = "spatial.use.jts";
    private static final String OPTION_SPATIAL_PRECISION = "spatial.precision";
    /**
     * Backs SPATIAL_RESULT_LIMIT, whose default is 10000.
     */
    private static final String OPTION_RESULT_LIMIT = "spatial.result.limit";
    /**
     * Public, unlike most of the other keys, and backs OPTIMIZE.
     */
    public static final String PROPERTY_OPTIMIZE = "optimize.spatial";


    /**
     * Used as the default for SPATIAL_PRECISION, so a new database gets precision 11 unless it is
     * set at creation.
     */
    public static final int MAX_LEVELS = 11;

    /**
     * Throws AssertionError so that even a reflective call to the constructor fails.
     */
    private GeospatialOptions() {
        throw new AssertionError();
    }

    /**
     * Defaults to false; it can be read, set at creation and written later.
     */
    public static final ConfigProperty<Boolean> USE_JTS = MetaProperty.config(OPTION_SPATIAL_USE_JTS, false)
                                                                      .database()
                                                                      .readable()
                                                                      .creatable()
                                                                      .writable()
                                                                      .build();

    /**
     * Built with Option.create rather than the MetaProperty builder, so it carries no database,
     * readable or writable flags.
     */
    public static final Option<Integer> WRITE_BUFFER_SIZE = Option.create(PROP_WRITE_BUFFER_SIZE_IN_MB, 256);


    /**
     * Defaults to false and has the same access flags as USE_JTS.
     */
    public static final ConfigProperty<Boolean> SPATIAL_ENABLED = MetaProperty.config(OPTION_SPATIAL_ENABLED, false)
                                                                              .database()
                                                                              .readable()
                                                                              .creatable()
                                                                              .writable()
                                                                              .build();
    /**
     * Has no writable() call, unlike the boolean settings above, so the builder only allows it to
     * be read and set at creation.
     */
    public static final ConfigProperty<Integer> SPATIAL_PRECISION = MetaProperty.config(OPTION_SPATIAL_PRECISION, MAX_LEVELS)
                                                                                .database()
                                                                                .readable()
                                                                                .creatable()
                                                                                .build();

    /**
     * Limit.
     */
    public static final ConfigProperty<Integer> SPATIAL_RESULT_LIMIT = MetaProperty.config(OPTION_RESULT_LIMIT, 10000)
                                                                                   .database()
                                                                                   .creatable()
                                                                                   .readable()
                                                                                   .writableWhileOnline()
                                                                                   .build();

    /**
     * Should we optimize the spatial index.
     */
    public static final ConfigProperty<Boolean> OPTIMIZE = MetaProperty.config(PROPERTY_OPTIMIZE, false)
                                                                       .database()
                                                                       .creatable()
                                                                       .readable()
                                                                       .writableWhileOnline()
                                                                       .build();

    /**
     * Is the index dirty?
     */
    public static final ConfigProperty<Boolean> SPATIAL_INDEX_DIRTY = MetaProperty.config(OPTION_SPATIAL_INDEX_STATE, true)
                                                                               .database()
                                                                               .readable()
                                                                               .writableWhileOnline()
                                                                               .build();

    /**
     * An info property with no default, typed by UUID.class and marked index() and readable.
     */
    public static final InfoProperty<UUID> LAST_COMMIT_TX = MetaProperty.info("spatial.last.tx", UUID.class).index().readable().build();

    /**
     * Declared as MetaProperty rather than InfoProperty, and has a default of 1 where
     * LAST_COMMIT_TX has a class type; the only flag set is readable.
     */
    public static final MetaProperty<Integer> VERSION = MetaProperty.info("spatial.index.version", 1).readable().build();
}
