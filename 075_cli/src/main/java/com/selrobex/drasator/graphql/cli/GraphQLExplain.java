/*
 * Prints the explanation of a GraphQL query instead of its results. GraphQLQueryCommand parses the
 * arguments and builds the query with its schema and timeout, and execute only writes the text
 * from explain to standard output.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;

/**
 * <p>Explains a GraphQL query</p>
 *
 */
@Command(name = "explain",
         description = "Explains a GraphQL query. The output shows the SPARQL translation and the query plan for the SPARQL query.",
         examples = {
            "* Show the SPARQL translation for an inline GraphQL query:", "    $ drasator graphql myDb \"{ Human { name } }\"", "",
            "* Show the SPARQL translation for a GraphQL query from a file:", "    $ drasator graphql myDb query.file"
         })
public class GraphQLExplain extends GraphQLQueryCommand {

    @Inject
    public GraphQLExplain(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected void execute(final GraphQLQuery theQuery) {
        // The query itself is not run here; only the explain text reaches the console.
        System.out.println(theQuery.explain());
    }
}
