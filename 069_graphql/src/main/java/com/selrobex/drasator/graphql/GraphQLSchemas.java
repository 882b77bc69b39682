package com.selrobex.drasator.graphql;

import graphql.GraphQLError;
import graphql.language.Document;
import graphql.schema.GraphQLDirective;
import graphql.schema.GraphQLSchema;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;
import graphql.schema.idl.SchemaPrinter;
import graphql.schema.idl.TypeDefinitionRegistry;
import graphql.validation.Validator;

import java.util.List;
import java.util.Locale;

/**
 * Reads, writes and validates against GraphQL schemas in the schema definition language. A schema read here
 * knows the Drasator directives even where its text does not declare them, so that queries using them validate.
 */
public final class GraphQLSchemas {

	private GraphQLSchemas() {
	}

	/**
	 * Parses a schema in the schema definition language. Fields are not wired to data: queries are answered
	 * by translating them to SPARQL, the schema only describes them.
	 */
	public static GraphQLSchema read(final String theSchema) {
		final SchemaParser aParser = new SchemaParser();
		final TypeDefinitionRegistry aRegistry = aParser.parse(theSchema);

		final SchemaPrinter aPrinter = new SchemaPrinter();
		for (GraphQLDirective aDirective : DrasatorDirectives.ALL) {
			if (!aRegistry.getDirectiveDefinition(aDirective.getName()).isPresent()) {
				aRegistry.merge(aParser.parse(aPrinter.print(aDirective)));
			}
		}

		return new SchemaGenerator().makeExecutableSchema(aRegistry, RuntimeWiring.MOCKED_WIRING);
	}

	/**
	 * Prints the schema in the schema definition language; {@link #read} reads the text back.
	 */
	public static String write(final GraphQLSchema theSchema) {
		return new SchemaPrinter(SchemaPrinter.Options.defaultOptions()
		                                              .includeIntrospectionTypes(false)
		                                              .includeScalarTypes(true)
		                                              .includeDirectives(true))
			       .print(theSchema);
	}

	/**
	 * @return the errors of the query document against the schema, empty if it is valid
	 */
	public static List<? extends GraphQLError> validate(final GraphQLSchema theSchema, final Document theDocument) {
		return new Validator().validateDocument(theSchema, theDocument, Locale.getDefault());
	}
}
