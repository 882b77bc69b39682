/*
 * Declares the configuration keys for a SQL server endpoint and for SQL schema generation, each
 * paired with its default value. The server settings are plain Option constants keyed by dotted
 * strings. The schema and graph settings are ConfigProperty constants built through a fluent
 * builder. That builder marks them as database-scoped, readable, settable at creation and grouped
 * under the SQL category, and gives each a label and description. The class holds only static
 * constants and no per-instance state.
 */
package com.selrobex.drasator.serf.db;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.OptionsCategory;
import com.selrobex.drasator.metadata.TextIO;
import com.google.common.collect.ImmutableSet;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class SerfOptions implements MetaPropertyProvider {

    /**
     * Off unless configured otherwise.
     */
    public static final Option<Boolean> ENABLED = Option.create("sql.server.enabled", false);
    /**
     * Default listening port, used when no other value is configured.
     */
    public static final Option<Integer> PORT = Option.create("sql.server.port", 5806);

    /**
     * Held as a plain string; the default is the name of the MySQL protocol's
     * caching_sha2_password authentication plugin.
     */
    public static final Option<String> DEFAULT_AUTH_PLUGIN = Option.create("sql.server.default.auth.plugin", "caching_sha2_password");

    /**
     * Default lifetime of one hour.
     */
    public static final Option<Duration> AUTH_CACHE_EXPIRATION = Option.create("sql.server.auth.cache.expiration",
                                                                               new Duration(1, TimeUnit.HOURS));

    /**
     * Defaults to true.
     */
    public static final Option<Boolean> COMMIT_INVALIDS_SCHEMA = Option.create("sql.server.commit.invalidates.schema", true);

    /**
     * Both sizes are held as strings rather than numbers so that values can carry a readable unit
     * suffix such as "64K", the same form Memory.fromReadable accepts for the limit below.
     */
    public static final Option<String> COMMAND_BUFFER_SIZE = Option.create("sql.server.command.buffer.size", "8192");
    public static final Option<String> MAX_ALLOWED_PACKET = Option.create("sql.server.max.allowed.packet", "64K");

    /**
     * Computed once at class load from "4M" and narrowed to int; a value of that size fits well
     * inside int range, so the cast drops nothing.
     */
    public static final int MAX_ALLOWED_PACKET_LIMIT = (int) Memory.fromReadable("4M");

    /**
     * Enabled by default and changeable through the writable() builder step.
     */
    public static final ConfigProperty<Boolean> AUTO_SCHEMA = MetaProperty.config("sql.schema.auto", true)
                                                                        .database()
                                                                        .readable()
                                                                        .writable()
                                                                        .creatable()
                                                                        .category(OptionsCategory.SQL)
                                                                        .label("Auto-generate Schema")
                                                                        .description("Enables automatic SQL schema generation when one does not exist in the database.")
                                                                        .build();

    /**
     * Defaults to OWL, and possibleValues limits the accepted formats to DataModelFormat.INPUTS.
     */
    public static final ConfigProperty<DataModelFormat> AUTO_SCHEMA_FORMAT = MetaProperty.config("sql.schema.auto.source", DataModelFormat.OWL)
                                                                                .database()
                                                                                .readable()
                                                                                .writable()
                                                                                .creatable()
                                                                                .category(OptionsCategory.SQL)
                                                                                .label("Auto-generated Schema Source")
                                                                                .description("Specifies the input source to use for generating the SQL schema automatically when one does not exist in the database.")
                                                                                .possibleValues(DataModelFormat.INPUTS)
                                                                                .build();

    /**
     * Defaults to a set holding only Values.ALL_GRAPHS and is read and written as text through a
     * set codec for IRIs that understands the wildcard form. Unlike the other properties here, it
     * uses writableWhileOnline() instead of writable().
     */
    public static final ConfigProperty<Collection<IRI>> DATA_GRAPHS = MetaProperty.config("sql.data.graphs", IRI.class, ImmutableSet.of(Values.ALL_GRAPHS))
                                                                       .textIO(TextIO.forSet(IRI.class, TextIO.URI_IO_WILDCARD_ALL))
                                                                       .database()
                                                                       .readable()
                                                                       .writableWhileOnline()
                                                                       .creatable()
                                                                       .category(OptionsCategory.SQL)
                                                                       .label("Data Graphs")
                                                                       .description("Specifies which graphs will be queried by default via SQL queries. The default value " +
                                                                                    "(tag:drasator:api:context:all) is to query all local graphs (default or named) plus any virtual graphs that might be defined. " +
                                                                                    "Setting this option to another value will mean any other graph will be ignored by the SQL queries. " +
                                                                                    "Use the special graph tag:drasator:api:context:local to query all local graphs but exclude virtual graphs. " +
                                                                                    "Multiple graphs or graph aliases can be used as the option value.")
                                                                       .build();

    /**
     * Points at the same property object as DatabaseOptions.SQL_SCHEMA_GRAPH, so both names refer
     * to one setting.
     */
    @Deprecated
    public static final ConfigProperty<IRI> SCHEMA_GRAPH = DatabaseOptions.SQL_SCHEMA_GRAPH;
}
