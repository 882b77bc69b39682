/*
 * Implements the "graphql explain" command. The shared base class turns the arguments and options
 * into a GraphQLQuery, and execute here prints that query's explanation to standard output instead
 * of running it.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;

/**
 * Generates and explains an execution plan for a Graphql query
 */
@Command(name="explain",
         description="Explains a GraphQL query. The output shows the SPARQL translation and the query plan for the SPARQL query.",
         examples={"* Show the SPARQL translation for an inline GraphQL query:",
                   "    $ drasator graphql explain myDb \"{ Human { name } }\"",
                   "",
                   "* Show the SPARQL translation for a GraphQL query from a file:",
                   "    $ drasator graphql explain myDb query.file"})
public class GraphQLExplain extends GraphQLQueryCommand {
    @Inject
    public GraphQLExplain(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected void execute(GraphQLQuery theQuery) {
        // The flag is set before explain() is called, so the printed explanation is produced with
        // @explainAsJson false.
        theQuery.parameter("@explainAsJson",false);
        System.out.println(theQuery.explain());
    }
}
