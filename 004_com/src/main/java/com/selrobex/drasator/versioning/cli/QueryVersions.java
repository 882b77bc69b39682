/*
 * Runs a SPARQL query against a database's version metadata instead of its data and prints the
 * result through the QueryWithOutput superclass. execute gathers the prefixes, builds the query
 * through createVersioningQuery and hands it to writeOutput. createVersioningQuery dispatches on
 * the query type to the matching VersioningMetadata method.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.QueryWithOutput;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import io.airlift.command.Command;

import java.util.List;

@Command(
    name = "query",
    description = "Queries the version metadata in the database using a SPARQL query.",
    examples = {
        "* Query the versions in a database",
        "    $ drasator vcs query myDb 'select * where { ?s ?p ?o } limit 10'"
    }
)
public final class QueryVersions extends QueryWithOutput<Void> {
    @Inject
    public QueryVersions(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // The connection's namespaces are copied into a mutable list so the vcs and prov prefixes
        // can be added, making them available both when reading the query and when writing the
        // output.
        List<Namespace> aNamespaces = Lists.newArrayList(CliUtil.namespaces(theConn));
        aNamespaces.add(Values.namespace("vcs", "tag:drasator:api:versioning:"));
        aNamespaces.add(Values.namespace("prov", "http://www.w3.org/ns/prov#"));

        // The time is taken before the query is built and is handed on to writeOutput.
        final long aStartTime = System.currentTimeMillis();
        final Query<?> aQuery = readQuery(q -> createVersioningQuery(q, theConn), () -> aNamespaces);

        writeOutput(theConn, aQuery, mFormat, () -> aNamespaces, aStartTime, false);
    }

    private Query<?> createVersioningQuery(final String aQueryStr, final Connection theConn) {
        final VersioningMetadata aVersioningMetadata =
            theConn.as(VersioningConnection.class).getVersioningMetadata();
        try {
            // Parsing errors are reported with the message of their root cause. A recognised type
            // other than SELECT, GRAPH or ASK leaves the switch and ends in the invalid-query
            // error below.
            switch (SPARQLUtil.getType(aQueryStr)) {
                case SELECT:
                    return aVersioningMetadata.select(aQueryStr);
                case GRAPH:
                    return aVersioningMetadata.graph(aQueryStr);
                case ASK:
                    return aVersioningMetadata.ask(aQueryStr);
            }
        }
        catch (Exception e) {
            throw new CliException(get("query.error.parse", Throwables.getRootCause(e).getMessage()));
        }
        throw new CliException(get("query.error.invalid", mQuery));
    }
}
