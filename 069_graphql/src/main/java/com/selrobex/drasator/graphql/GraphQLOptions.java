/*
 * Declares the GraphQL settings as ConfigProperty constants built with MetaProperty.config: a
 * limit on top-level results, a result memory limit, whether a schema is generated automatically
 * and from which input format, and the graphs queried by default. Every property is marked
 * database-level, readable, writable while online and creatable, and is grouped under the GraphQL
 * category with a label and description. Defaults are -1 for the limit, false for auto schema, OWL
 * for the source, which is restricted to DataModelFormat.INPUTS, and a set holding
 * Values.LOCAL_GRAPHS, read and written as a set of IRIs.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.TextIO;
import com.google.common.collect.ImmutableSet;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Collection;

/**
 * A collection of configuration and database level options specific to GraphQL
 */
public final class GraphQLOptions implements MetaPropertyProvider {

	/**
	 * Default limit on the maximum number of top-level GraphQL objects that a query can return.
	 */
	public static final ConfigProperty<Long> DEFAULT_LIMIT = MetaProperty.config("graphql.default.limit", -1L)
	                                                                            .database()
	                                                                            .readable()
	                                                                            .writableWhileOnline()
	                                                                            .creatable()
	                                                                            .category("GraphQL")
	                                                                            .label("Default Limit")
	                                                                            .description("The maximum number of top-level objects a GraphQL query can return. The argument \"first\" can be used within queries to limit results as well.")
	                                                                            .build();


	/**
	 * The default is the text 100M, a size with a unit suffix rather than a number. The
	 * description embeds DatabaseOptions.QUERY_MEMORY_LIMIT by string concatenation, so its
	 * wording depends on that option's toString when this class is initialized.
	 */
	public static final ConfigProperty<String> RESULT_MEMORY_LIMIT = MetaProperty.config("graphql.result.memory.limit", "100M")
	                                                                             .database()
	                                                                             .readable()
	                                                                             .writableWhileOnline()
	                                                                             .creatable()
	                                                                             .category("GraphQL")
	                                                                             .label("Result Memory Limit")
	                                                                             .description("The maximum number of heap memory a GraphQL result can use. GraphQL query results are created fully in memory before they are sent back to the client. This limit ensures query results will not use too much memory causing server to run out of memory. GraphQL queries are translated to SPARQL queries and the amount of memory the SPARQL query will use during execution is controlled by the " + DatabaseOptions.QUERY_MEMORY_LIMIT + " option.")
	                                                                             .build();

	/**
	 * Enables automatic generation of the default GraphQL schema if one has not been created by the user.
	 */
	public static final ConfigProperty<Boolean> AUTO_SCHEMA = MetaProperty.config("graphql.auto.schema", false)
	                                                                             .database()
	                                                                             .readable()
	                                                                             .writableWhileOnline()
	                                                                             .creatable()
	                                                                             .category("GraphQL")
	                                                                             .label("Auto Schema")
	                                                                             .description("Enables automatic generation of the default GraphQL schema if one has not been created by the user.")
	                                                                             .build();

	/**
	 * Specifies the input source to use for generating the default GraphQL schema automatically.
	 */
	public static final ConfigProperty<DataModelFormat> AUTO_SCHEMA_SOURCE = MetaProperty.config("graphql.auto.schema.source", DataModelFormat.OWL)
	                                                                             .database()
	                                                                             .readable()
	                                                                             .writableWhileOnline()
	                                                                             .creatable()
	                                                                             .category("GraphQL")
	                                                                             .label("Auto Schema Source")
	                                                                             .description("Specifies the input source to use for generating the default GraphQL schema automatically.")
	                                                                             .possibleValues(DataModelFormat.INPUTS)
	                                                                             .build();

	/**
	 * Specifies which graphs will be queried by default via GraphQL queries. The default value (tag:drasator:api:context:local)
	 * is to query all local graphs (default or named). Use the special graph tag:drasator:api:context:all to query
	 * all local graphs plus the virtual graphs. Multiple graphs or graph aliases can be used as the option value.
	 */
	public static final ConfigProperty<Collection<IRI>> DATA_GRAPHS = MetaProperty.config("graphql.data.graphs", IRI.class, ImmutableSet.of(Values.LOCAL_GRAPHS))
	                                                                             .textIO(TextIO.forSet(IRI.class, TextIO.URI_IO_WILDCARD_ALL))
	                                                                             .database()
	                                                                             .readable()
	                                                                             .writableWhileOnline()
	                                                                             .creatable()
	                                                                             .category("GraphQL")
	                                                                             .label("Data Graphs")
	                                                                             .description("Specifies which graphs will be queried by default via GraphQL queries. The default value (tag:drasator:api:context:local) is to query all local graphs (default or named). Use the special graph tag:drasator:api:context:all to query all local graphs plus the virtual graphs. Multiple graphs or graph aliases can be used as the option value.")
	                                                                             .build();

}
