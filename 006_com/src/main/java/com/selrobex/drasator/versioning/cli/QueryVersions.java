/*
 * Runs a SPARQL query against the version metadata of a database, rather than against its data,
 * and prints the answer. execute takes the query text from the argument or, failing that, from a
 * file, cleans it, and builds a select, graph or ask query on the VersioningMetadata object
 * according to the query's type. It then branches on the built query's interface: ask answers
 * print as a message, graph results stream as RDF in the chosen syntax, and select results go
 * through a tuple writer looked up in OUTPUT_FORMATS. The namespace list built at the start, with
 * the vcs and prov prefixes appended, is shared by the RDF writer and the text table writer.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.common.rdf.query.resultio.CSVQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.HTMLQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TSVQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.common.rdf.rio.RDFWriters;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.VersioningMetadata;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.QueryCommand;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.prov.ProvVocabulary;
import com.selrobex.drasator.versioning.VersioningVocabulary;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Namespace;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RDFFormat;

@Command(
        name = "query",
        description = "Queries the version metadata in the database using a SPARQL query.",
        examples = {
                "* Query the versions in a database",
                "    $ drasator vcs query myDb 'select * where { ?s ?p ?o } limit 10'"
        })
public final class QueryVersions extends QueryCommand<Void> {
    // The keys are upper case, and execute upper-cases --format before the lookup, so "csv" and
    // "CSV" both select the CSV writer. Only select results use this map; graph results resolve
    // their format through CliUtil.getFormat instead.
    private static Map<String, TupleQueryResultFormat> OUTPUT_FORMATS = ImmutableMap.<String, TupleQueryResultFormat>builder()
                    .put("SPARQL", TupleQueryResultFormat.SPARQL)
                    .put("JSON", TupleQueryResultFormat.JSON)
                    .put("TEXT", TextTableQueryResultWriter.FORMAT)
                    .put("CSV", CSVQueryResultWriter.FORMAT)
                    .put("TSV", TSVQueryResultWriter.FORMAT)
                    .put("HTML", HTMLQueryResultWriter.FORMAT)
                    .build();

    /**
     * The format of the result
     */
    @Option(description = "Result format for RDF [NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS] or SPARQL [SPARQL, JSON, TEXT, CSV, TSV, HTML].",
           name = {"-f", "--format"},
           title = "resultFormat")
    public final String mFormat = null;

    @Inject
    public QueryVersions(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        VersioningConnection aConn = theConn.as(VersioningConnection.class);

        // Copied into a mutable list because the two extra prefixes are appended to it.
        List<Namespace> aNamespaces = Lists.newArrayList(CliUtil.namespaces(theConn));
        aNamespaces.add(Values.namespace("vcs", VersioningVocabulary.INSTANCE.NAMESPACE));
        aNamespaces.add(Values.namespace("prov", ProvVocabulary.INSTANCE.NAMESPACE));

        String aQueryStr = null;

        // An empty string counts as no query, so the file branch is tried next; when both an
        // inline query and a file are present, the inline query wins.
        boolean aIsQuery = (mQuery != null && !mQuery.equals(""));

        // we can't have an empty query and no file
        if (aIsQuery) {
            // we have a query string
            aQueryStr = mQuery;
        }
        else if (mIsFile) {
            // try and get the query string from the file provided
            try {
                // The whole file is read as UTF-8, and an I/O failure is wrapped in a
                // CliException.
                aQueryStr = Files.toString(mFile, Charsets.UTF_8);
            }
            catch (IOException e) {
                throw new CliException(e);
            }
        }
        else {
            throw new CliException(get("query.error.noquery"));
        }

        aQueryStr = CliUtil.cleanQuery(aQueryStr);

        // Captured before the query is built, so anything the text table writer measures from this
        // start time covers parsing as well as evaluation.
        long aStartTime = System.currentTimeMillis();

        Query<?> aQuery = null;
        try {
            VersioningMetadata aVersioningMetadata = aConn.getVersioningMetadata();
            // A query type other than SELECT, GRAPH or ASK matches no case and leaves aQuery null.
            // That null then fails every instanceof test below and ends at the invalid-query
            // message.
            switch (SPARQLUtil.getType(aQueryStr)) {
                case SELECT:
                    aQuery = aVersioningMetadata.select(aQueryStr);
                    break;
                case GRAPH:
                    aQuery = aVersioningMetadata.graph(aQueryStr);
                    break;
                case ASK:
                    aQuery = aVersioningMetadata.ask(aQueryStr);
                    break;
            }
        } catch (Exception e) {
            // Any failure while classifying or building the query is reduced to the message of its
            // root cause, so the user sees the underlying parser error rather than the wrapping
            // exceptions.
            throw new CliException(get("query.error.parse", Throwables.getRootCause(e).getMessage()));
        }

        boolean aIsFormat = (mFormat != null && !mFormat.equals(""));

        // The checks go by the built object's interface, not by the switch case, so this chain
        // alone decides how results are printed.
        if (aQuery instanceof BooleanQuery) {
            System.out.println(get("query.msg.result.ask", ((BooleanQuery) aQuery).execute()));
        }
        else if (aQuery instanceof GraphQuery) {
            RDFFormat aFormat = RDFFormat.NTRIPLES;

            if (aIsFormat) {
                // CliUtil.getFormat returns null for an unknown name. In that case the accepted
                // names are printed and execute returns normally without running the query.
                aFormat = CliUtil.getFormat(mFormat);

                if (aFormat == null) {
                    System.out.println(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
                    return;
                }
            }

            // The namespace list is handed to the writer so that the vcs and prov prefixes are
            // available alongside the connection's own prefixes.
            RDFWriters.write(((GraphQuery)aQuery).execute(), aFormat, aNamespaces, System.out);
        }
        else if (aQuery instanceof SelectQuery) {
            TupleQueryResultFormat aFormat = TextTableQueryResultWriter.FORMAT;

            if (aIsFormat) {
                // For example "json" becomes "JSON" and maps to TupleQueryResultFormat.JSON, while
                // "xml" finds no entry and takes the null branch below.
                aFormat = OUTPUT_FORMATS.get(mFormat.toUpperCase());

                if (aFormat == null) {
                    System.out.println(get("query.error.noformat", mFormat, "SPARQL, JSON, TEXT, CSV, TSV, HTML"));
                    return;
                }
            }

            TupleQueryResultWriter aWriter = QueryResultIO.createWriter(aFormat, System.out);

            // Only the text table writer is given the namespaces and the start time; the other
            // writers are used as created.
            if (aWriter instanceof TextTableQueryResultWriter) {
                TextTableQueryResultWriter aTableWriter = (TextTableQueryResultWriter)aWriter;
                aTableWriter.addNamespaces(aNamespaces);
                aTableWriter.setStartTime(aStartTime);
            }

            // The query runs only after the format has been validated and the writer created, so
            // an unknown format never triggers evaluation.
            TupleQueryResult aResult = ((SelectQuery)aQuery).execute();

            try {
                // Checked result-handling and evaluation errors are rethrown as DrasatorException.
                QueryResults.report(aResult, aWriter);
            } catch (TupleQueryResultHandlerException e) {
                throw new DrasatorException(e);
            } catch (QueryEvaluationException e) {
                throw new DrasatorException(e);
            }
        }
        else if (aQuery instanceof UpdateQuery) {
            // The boolean returned by execute picks the success or failure message.
            if (((UpdateQuery)aQuery).execute()) {
                System.out.println(get("query.update.success"));
            }
            else {
                System.out.println(get("query.update.failure"));
            }
        }
        else {
            // Reached when aQuery is null or of no listed kind, and the cleaned query text is
            // echoed in the message.
            System.out.println(get("query.error.invalid", aQueryStr));
        }
    }
}
