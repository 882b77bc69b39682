/*
 * Runs a GraphQL query and prints its result as JSON. GraphQLQueryCommand parses the arguments,
 * opens the connection and builds the query, then calls execute(GraphQLQuery) with the query
 * already configured.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.protocols.http.graphql.shared.JsonUtil;
import com.google.inject.Inject;

import graphql.ExecutionResult;

import io.airlift.command.Command;

/**
 * <p>
 * Executes a GraphQL query
 * </p>
 *
 */
@Command(name = "execute",
        description = "Executes a GraphQL query.",
        examples = {
            "* Execute an inline GraphQL query:", "    $ drasator graphql myDb \"{ Human { name } }\"", "",
            "* Execute a GraphQL query from a file:", "    $ drasator graphql myDb query.file", "",
            "* Execute a GraphQL query with reasoning:", "    $ drasator graphql --reasoning myDb \"{ Human { name } }\"", ""
        })
public class GraphQLExec extends GraphQLQueryCommand {

    @Inject
    public GraphQLExec(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected void execute( GraphQLQuery theQuery) {
        // The query runs against the connection the base class opened, and toSpecification gives
        // the result in the GraphQL specification's map form, which JsonUtil then turns into JSON
        // text.
        ExecutionResult aResult = theQuery.execute();

        // Print the result in the GraphQL specification format
        System.out.println(JsonUtil.toJson(aResult.toSpecification()).toString());
    }
}
