/*
 * Declares the GraphQL settings for a database as typed config properties exposed through
 * `MetaPropertyProvider`. Each is built with `MetaProperty.config` from a key and a default. Each
 * is marked database-scoped, readable, changeable while online and settable at creation, and filed
 * under the GRAPHQL category. Together they cover the result count limit, the result memory cap,
 * automatic schema generation and its source format, and the graphs queried by default.
 */
package com.selrobex.drasator.graphql;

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

public final class GraphQLOptions implements MetaPropertyProvider {

    /**
     * A long-valued limit under key "graphql.default.limit" with a default of -1L. Its description
     * points to the query argument "first" as a way to cap results within a query as well.
     */
    public static final ConfigProperty<Long> DEFAULT_LIMIT = MetaProperty.config(
                        "graphql.default.limit",
                        -1L
            ).database().readable().writableWhileOnline().creatable().category(OptionsCategory.GRAPHQL)
                                                                     .label("Default Limit")
                                                                     .description("The maximum number of top-level objects a GraphQL query can return. The argument \"first\" can be used within queries to limit results as well.")
                                                                     .build();

    /**
     * Held as a string with a unit suffix, defaulting to "100M", rather than as a number. The
     * description names the related SPARQL-side option by string concatenation, so the text
     * depends on how DatabaseOptions.QUERY_MEMORY_LIMIT renders as a string when this class is
     * initialised.
     */
    public static final ConfigProperty<String> RESULT_MEMORY_LIMIT = MetaProperty.config(
                        "graphql.result.memory.limit",
                        "100M"
    ).database().readable().writableWhileOnline().creatable().category(OptionsCategory.GRAPHQL)
                                                             .label("Result Memory Limit")
                                                             .description(
                                                                     "The maximum number of heap memory a GraphQL result can use. GraphQL " +
                                                                     "query results are created fully in memory before they are sent back " +
                                                                     "to the client. This limit ensures query results will not use too " +
                                                                     "much memory causing server to run out of memory. GraphQL queries are" +
                                                                     " translated to SPARQL queries and the amount of memory the SPARQL " +
                                                                     "query will use during execution is controlled by the " +
                                                                     DatabaseOptions.QUERY_MEMORY_LIMIT + " option."
                                                             )
                                                             .build();

    /**
     * A boolean flag, off by default, so no default schema is generated unless it is enabled for
     * the database.
     */
    public static final ConfigProperty<Boolean> AUTO_SCHEMA = MetaProperty.config(
                        "graphql.auto.schema",
                        false
    ).database().readable().writableWhileOnline().creatable().category(OptionsCategory.GRAPHQL)
                                                             .label("Auto Schema")
                                                             .description("Enables automatic generation of " +
                                                                          "the default GraphQL schema if " +
                                                                          "one has not been created by the " +
                                                                          "user.")
                                                             .build();

    /**
     * Chooses which model format feeds automatic schema generation. It defaults to OWL, and
     * `possibleValues` restricts accepted values to DataModelFormat.INPUTS.
     */
    public static final ConfigProperty<DataModelFormat> AUTO_SCHEMA_SOURCE = MetaProperty.config(
                        "graphql.auto.schema.source",
                        DataModelFormat.OWL
    ).database().readable().writableWhileOnline().creatable().category(OptionsCategory.GRAPHQL)
                                                             .label("Auto Schema Source")
                                                             .description("Specifies the input source to " +
                                                                          "use for generating the default " +
                                                                          "GraphQL schema automatically.")
                                                             .possibleValues(DataModelFormat.INPUTS)
                                                             .build();


    /**
     * Holds a set of graph IRIs, defaulting to the single value Values.LOCAL_GRAPHS. The
     * `TextIO.forSet` codec converts the option between its text form and a set of IRIs, using the
     * URI codec variant named for wildcard support, so several graphs or aliases can be set in one
     * value.
     */
    public static final ConfigProperty<Collection<IRI>> DATA_GRAPHS = MetaProperty.config(
            "graphql.data.graphs",
            IRI.class,
            ImmutableSet.of(Values.LOCAL_GRAPHS)
    ).textIO(TextIO.forSet(IRI.class, TextIO.URI_IO_WILDCARD_ALL))
     .database().readable().writableWhileOnline().creatable().category(OptionsCategory.GRAPHQL)
                                                             .label("Data Graphs")
                                                             .description("Specifies which graphs will be queried by default via GraphQL queries. " +
                                                                          "The default value (tag:drasator:api:context:local) is to query all local graphs (default or named). " +
                                                                          "Use the special graph tag:drasator:api:context:all to query all local graphs plus the virtual graphs. " +
                                                                          "Multiple graphs or graph aliases can be used as the option value.")
                                                             .build();
}
