/*
 * Defines the custom GraphQL directives for Drasator queries and schemas as constants, built once
 * when the class loads using graphql-java's directive builders. Each constant fixes a directive's
 * name, the places in a document where it may appear, and any typed arguments. None of the code
 * here interprets a directive. ALL gathers the query-side directives, while the nested holder
 * keeps the schema-side iri directive separate, so it is not part of that set.
 */
package com.selrobex.drasator.graphql;

import com.google.common.collect.ImmutableSet;

import graphql.schema.GraphQLArgument;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLList;
import graphql.schema.GraphQLNonNull;

import static graphql.Scalars.GraphQLBoolean;
import static graphql.Scalars.GraphQLID;
import static graphql.Scalars.GraphQLString;
import static graphql.introspection.Introspection.DirectiveLocation.FIELD;
import static graphql.introspection.Introspection.DirectiveLocation.FIELD_DEFINITION;
import static graphql.introspection.Introspection.DirectiveLocation.FRAGMENT_SPREAD;
import static graphql.introspection.Introspection.DirectiveLocation.INLINE_FRAGMENT;
import static graphql.introspection.Introspection.DirectiveLocation.OBJECT;
import static graphql.introspection.Introspection.DirectiveLocation.QUERY;
import static graphql.introspection.Introspection.DirectiveLocation.SCHEMA;

/**
 * <p>
 * The directives specific to Drasator or how they are to be used within Drasator GraphQL.
 * </p>
 *
 */
public class DrasatorDirectives {

    /**
     * Declares no arguments, so it acts as a bare marker. Unlike most field-only directives here,
     * it may also be placed on fragment spreads and inline fragments.
     */
    public static final GraphQLDirective TYPE = GraphQLDirective.newDirective()
            .name("type")
            .description("Flag to indicate that the field represents a type and not a regular property")
            .validLocations(FRAGMENT_SPREAD, INLINE_FRAGMENT, FIELD)
            .build();

    /**
     * Bare marker allowed only on fields in an operation, not on schema field definitions.
     */
    public static final GraphQLDirective HIDE = GraphQLDirective.newDirective()
            .name("hide")
            .description("Flag to indicate that the field should not be included in the results")
            .validLocations(FIELD)
            .build();

    /**
     * Bare marker that is valid only at FIELD locations.
     */
    public static final GraphQLDirective OPTIONAL = GraphQLDirective.newDirective()
            .name("optional")
            .description("Flag to indicate that the field is optional")
            .validLocations(FIELD)
            .build();

    public static final GraphQLDirective FILTER = GraphQLDirective.newDirective()
            .name("filter")
            .description("Directs the executor to return the enclosing object when the `if` expression evaluates to true.")
            .argument(GraphQLArgument.newArgument()
                    .name("if")
                    .type(GraphQLNonNull.nonNull(GraphQLString))
                    .description("SPARQL expression."))
            .validLocations(FIELD)
            .build();

    /**
     * Has the same argument shape as FILTER: one required string named "to" holding a SPARQL
     * expression. It differs only in name and meaning.
     */
    public static final GraphQLDirective BIND = GraphQLDirective.newDirective()
            .name("bind")
            .description("Directs the executor to compute the field value by evaluating the `to` expression.")
            .argument(GraphQLArgument.newArgument()
                    .name("to")
                    .type(GraphQLNonNull.nonNull(GraphQLString))
                    .description("SPARQL expression."))
            .validLocations(FIELD)
            .build();

    /**
     * Valid only on the query operation itself. All three arguments are nullable, so a query may
     * supply any subset of them, including none. The "alias" and "graph" arguments are lists of
     * ID, so each element is taken as a string identifier rather than a structured object.
     */
    public static final GraphQLDirective CONFIG = GraphQLDirective.newDirective()
            .name("config")
            .description("Drasator specific configuration options.")
            .argument(GraphQLArgument.newArgument()
                    .name("type")
                    .type(GraphQLBoolean)
                    .description("Config option that indicates the top-level field is a type"))
            .argument(GraphQLArgument.newArgument()
                    .name("alias")
                    .type(GraphQLList.list(GraphQLID))
                    .description("Config option to define GraphQL-safe aliases for IRIs. " +
                                 "The input should be one or more input objects " +
                                 "where the key is the GraphQL-safe name " +
                                 "and the value is a full IRI string or a GraphQL-safe prefixed name in the format prefix_name."))
            .argument(GraphQLArgument.newArgument()
                    .name("graph")
                    .type(GraphQLList.list(GraphQLID))
                    .description("Config option to define the named graph scope for the query. " +
                                 "The input should be one or more graph IRIs either " +
                                 "as a full IRI string " +
                                 "or as a a GraphQL-safe prefixed name in the format prefix_name."))
            .validLocations(QUERY)
            .build();

    /**
     * Declares no arguments of its own and may appear only at the QUERY location.
     */
    public static final GraphQLDirective PREFIX = GraphQLDirective.newDirective()
            .name("prefix")
            .description("Prefix definitions for namespaces.")
            .validLocations(QUERY)
            .build();


    /**
     * Bare field marker. Its description states it has no effect on literals that lack a language
     * tag.
     */
    public static final GraphQLDirective LANG = GraphQLDirective.newDirective()
            .name("lang")
            .description("Flag to indicate that returned value should include the language of a literal in addition to the literal itself. " +
                         "Has no effect unless the literal is a language-tagged string value.")
            .validLocations(FIELD)
            .build();

    /**
     * Another QUERY-level directive. Its single optional argument is a list of strings. The new
     * GraphQLList constructor yields the same kind of list type that GraphQLList.list produces for
     * the other directives.
     */
    public static final GraphQLDirective HINT = GraphQLDirective.newDirective()
                                                               .name("hint")
                                                               .description("Drasator preamble hints.")
                                                               .validLocations(QUERY)
                                                               .argument(GraphQLArgument.newArgument().name("value").type(new GraphQLList(GraphQLString)).description("list of hints in name=value format"))
                                                               .build();



    /**
     * Guava's ImmutableSet keeps this insertion order and cannot be changed later. A new query
     * directive must be added here as well as declared above, or it will be left out of this set.
     * SchemaDirectives.IRI is deliberately not included.
     */
    public static final ImmutableSet<GraphQLDirective> ALL = ImmutableSet.of(TYPE, HIDE, OPTIONAL, FILTER, BIND, CONFIG, PREFIX, LANG, HINT);

    /**
     * Groups directives meant for schema definitions rather than query documents, so they stay
     * separate from ALL.
     */
    public static class SchemaDirectives {
        /**
         * Valid on the schema, object types and field definitions. All four arguments are
         * optional. "namespace" and "prefix" are single strings, while "localname" and "value" are
         * lists of ID. Per the descriptions, a namespace "ex/" combined with a GraphQL name
         * "Person" gives "ex/Person".
         */
        public static final GraphQLDirective IRI = GraphQLDirective.newDirective()
                .name("iri")
                .description("Schema directive for associating objects or fields with IRIs")
                .validLocations(FIELD_DEFINITION, OBJECT, SCHEMA)
                .argument(GraphQLArgument.newArgument()
                        .name("namespace")
                        .type(GraphQLString)
                        .description("Namespace for the IRI. Full IRI is constructed by combining this namespace with the GraphQL name."))
                .argument(GraphQLArgument.newArgument()
                        .name("prefix")
                        .type(GraphQLString)
                        .description("Prefix for the IRI. Full IRI is constructed by combining the namespace associated with this prefix with the GraphQL name."))
                .argument(GraphQLArgument.newArgument()
                        .name("localname")
                        .type(GraphQLList.list(GraphQLID))
                        .description("Localname for the IRI to be used instead of the GraphQL name. " +
                                     "The localname will be prefixed with the namespace to construct the IRI."))
                .argument(GraphQLArgument.newArgument()
                        .name("value")
                        .type(GraphQLList.list(GraphQLID))
                        .description("Value for the IRI. This value is used as the IRI."))
                .build();
    }
}
