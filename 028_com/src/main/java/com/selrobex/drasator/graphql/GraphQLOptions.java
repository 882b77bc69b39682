package com.selrobex.drasator.graphql;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.drasator.model.DataModelFormat;

/**
 * Store options for GraphQL services
 *
 */
public final class GraphQLOptions implements MetaPropertyProvider {

    /**
     * Restricts the total number of results for a query
     */
    public static final ConfigProperty<Long> DEFAULT_LIMIT = MetaProperty.config("graphql.default.limit", 10000L)
                                                                         .database().readable().writableWhileOnline().creatable()
                                                                         .category("GraphQL").label("Default Limit")
                                                                         .description("The maximum number of results a GraphQL query can return. The argument \"first\" can be used within queries to limit results as well.")
                                                                         .build();

    /**
     * Enable automatic creation of a GraphQL schema if one has not been defined
     */
    public static final ConfigProperty<Boolean> AUTO_SCHEMA = MetaProperty.config("graphql.auto.schema", false)
                                                                          .database().readable().writableWhileOnline().creatable()
                                                                          .category("GraphQL").label("Auto Schema")
                                                                          .description("Enables automatic generation of the default GraphQL schema if one has not been created by the user.")
                                                                          .build();
    /**
     * The data format used for specifying the source of the automatically generated schema
     */
    public static final ConfigProperty<DataModelFormat> AUTO_SCHEMA_SOURCE = MetaProperty.config("graphql.auto.schema.source", DataModelFormat.OWL)
                                                                                         .database().readable().writableWhileOnline().creatable()
                                                                                         .category("GraphQL").label("Auto Schema Source")
                                                                                         .description("Specifies the input source to use for generating the default GraphQL schema automatically.")
                                                                                         .possibleValues(DataModelFormat.INPUTS)
                                                                                         .build();
}
