/*
 * Runs a SPARQL query against a database's version metadata rather than its data, and prints the
 * result. execute takes the query text from the inline argument or from a file, cleans it, asks
 * SPARQLUtil for its type, and builds a select, graph or ask query on the VersioningMetadata. The
 * runtime type of the prepared query then picks the output path. Ask answers print as a message,
 * graph results go through RDFWriters in an RDF format, and select results stream into a tuple
 * writer chosen from OUTPUT_FORMATS. The connection's namespaces plus the vcs and prov prefixes
 * are handed to the RDF writer and the text-table writer.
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

import info.aduna.iteration.Iteration;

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

@Command(name = "query",
        description = "Queries the version metadata in the database using a SPARQL query.",
        examples = {"* Query the versions in a database",
        "    $ drasator vcs query myDb 'select * where { ?s ?p ?o } limit 10'"})
public final class QueryVersions extends QueryCommand<Void> {

   // Maps the upper-cased --format value to a tuple result format for select queries. The keys are
   // upper case because the lookup upper-cases the user's value, so "csv" and "CSV" both give
   // CSVQueryResultWriter.FORMAT. A missing key returns null, which leads to the no-format
   // message; graph queries do not use this map.
   private static Map<String, TupleQueryResultFormat> OUTPUT_FORMATS;
   static {
      OUTPUT_FORMATS = ImmutableMap.<String, TupleQueryResultFormat>builder()
              .put("SPARQL", TupleQueryResultFormat.SPARQL)
              .put("JSON", TupleQueryResultFormat.JSON)
              .put("TEXT", TextTableQueryResultWriter.FORMAT)
              .put("CSV", CSVQueryResultWriter.FORMAT)
              .put("TSV", TSVQueryResultWriter.FORMAT)
              .put("HTML", HTMLQueryResultWriter.FORMAT)
              .build();
   }

   // Null or empty means the default, which is N-Triples for graph results and the text table for
   // select results.
   @Option(description = "Result format for RDF [NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS] or " +
      "SPARQL [SPARQL, JSON, TEXT, CSV, TSV, HTML].",
           name = {"-f", "--format"},
           title = "resultFormat")
   public final String mFormat = null;

   @Inject
   public QueryVersions(final PasswordReader theReader) {
      super(theReader);
   }

   @Override
   public void execute(final Connection theConn) throws DrasatorException {
      // Versioning operations are reached through this view of the plain connection.
      final VersioningConnection aConn = theConn.as(VersioningConnection.class);
      // Copies the connection's namespaces into a mutable list so that the vcs and prov prefixes
      // can be appended to it.
      List<Namespace> aNamespaces = Lists.newArrayList(CliUtil.namespaces(theConn));
      aNamespaces.add(Values.namespace("vcs", VersioningVocabulary.INSTANCE.NAMESPACE));
      aNamespaces.add(Values.namespace("prov", ProvVocabulary.INSTANCE.NAMESPACE));

      String aQueryStr = null;

      // An inline query takes precedence over --file, and an empty string counts as no query; with
      // neither given, an error is raised.
      final boolean aIsQuery = mQuery != null && !mQuery.equals("");
      if (aIsQuery) {
         aQueryStr = mQuery;
      } else if (mIsFile) {
         try {
            aQueryStr = Files.toString(mFile, Charsets.UTF_8);
         } catch (IOException e) {
            throw new CliException(e);
         }
      } else {
         throw new CliException(get("query.error.noquery"));
      }

      aQueryStr = CliUtil.cleanQuery(aQueryStr);
      // Taken before the query is prepared, so the start time passed to the text-table writer also
      // covers preparation.
      final long aStartTime = System.currentTimeMillis();

      Object aQuery = null;
      // Type detection and query creation both sit inside this try, so any failure, including a
      // malformed query, surfaces as a parse error carrying the root cause's message.
      try {
         VersioningMetadata aVersioningMetadata = aConn.getVersioningMetadata();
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
            default:
               // update queries are not supported on the version metadata
               break;
         }
      }
      catch (Exception e) {
         throw new CliException(get("query.error.parse", Throwables.getRootCause(e).getMessage()));
      }

      boolean aIsFormat = mFormat != null && !mFormat.equals("");

      // Dispatch is on the prepared object's type. aQuery stays null for any query type the switch
      // did not handle, which falls through to the final invalid-query message.
      if (aQuery instanceof BooleanQuery) {
         System.out.println(get("query.msg.result.ask", ((BooleanQuery)aQuery).execute()));
      } else if (aQuery instanceof GraphQuery) {
         // Unlike the select branch, the RDF format name is resolved through CliUtil.getFormat
         // with the value as given; a null result means the name was not recognized.
         RDFFormat aFormat = aIsFormat ? CliUtil.getFormat(mFormat) : RDFFormat.NTRIPLES;

         if (aFormat != null) {
            RDFWriters.write((Iteration) ((GraphQuery) aQuery).execute(), aFormat, aNamespaces, System.out);
         } else {
            System.out.println(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
         }
      } else if (aQuery instanceof SelectQuery) {
         // For example, "--format json" is upper-cased to JSON and yields
         // TupleQueryResultFormat.JSON, while "--format xml" finds no key and gives null.
         TupleQueryResultFormat aFormat = aIsFormat ? OUTPUT_FORMATS.get(mFormat.toUpperCase()) : TextTableQueryResultWriter.FORMAT;

         if (aFormat != null) {
            TupleQueryResultWriter aWriter = QueryResultIO.createWriter(aFormat, System.out);

            // Only the text-table writer receives the namespaces and the start time; the other
            // writers get neither.
            if ((Object) aWriter instanceof TextTableQueryResultWriter) {
               ((TextTableQueryResultWriter) (Object) aWriter).addNamespaces(aNamespaces);
               ((TextTableQueryResultWriter) (Object) aWriter).setStartTime(aStartTime);
            }

            // The select query is executed only after a writer exists, so an unknown format never
            // evaluates the query.
            TupleQueryResult aResult = ((SelectQuery) aQuery).execute();
            try {
               // Streams every solution into the writer; both checked failures are rethrown as
               // DrasatorException.
               QueryResults.report(aResult, aWriter);
            }
            catch (TupleQueryResultHandlerException e) {
               throw new DrasatorException(e);
            }
            catch (QueryEvaluationException e) {
               throw new DrasatorException(e);
            }
         } else {
            System.out.println(get("query.error.noformat", mFormat, "SPARQL, JSON, TEXT, CSV, TSV, HTML"));
         }
      } else if (aQuery instanceof UpdateQuery) {
         if (((UpdateQuery) aQuery).execute()) {
            System.out.println(get("query.update.success"));
         } else {
            System.out.println(get("query.update.failure"));
         }
      } else {
         System.out.println(get("query.error.invalid", aQueryStr));
      }
   }

}
