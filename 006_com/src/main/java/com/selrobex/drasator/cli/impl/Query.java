/*
 * Runs one query from the command line and prints its outcome to standard output. Variable
 * bindings are parsed first, as Turtle terms against the database's namespaces. The query text is
 * then taken from a file or from the argument, cleaned, parsed against the connection and given
 * the bindings. The query kind decides the output: a boolean answer, a graph in an RDF format,
 * tuple results in a tabular or SPARQL result format, or a success or failure message for updates.
 * An unknown format prints the supported list and returns before the query executes.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.query.resultio.CSVQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.HTMLQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TSVQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.QueryCommand;
import com.google.common.base.Charsets;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.inject.Inject;

import info.aduna.iteration.Iteration;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.openrdf.model.Namespace;
import org.openrdf.model.Value;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RDFFormat;

/**
 * <p>
 * This command executes a query against a database.
 * </p>
 *
 */
@Command(name = "execute",
			description = "Executes a query against a database; prints the query results on STDOUT.",
			discussion =
					"",
	    	examples = {
	    			"* Basic query execution:",
	    			"    $ drasator query myDb \"select * where { ?s ?p ?o }\"",
	    			"",
	    			"* Execute a query with some specified bindings:",
	    			"    $ drasator query -b \"s=<http://example.org/test>\" p=ex:name o=\\\"John Doe\\\"' myDb \"select * {?s ?p ?o}\"",
	    			"",
	    			"* Execute a query with reasoning:",
	    			"    $ drasator query myDb;reasoning=QL \"select ?type where { <urn:an:individual> rdf:type ?type }\""
	    	})
public final class Query extends QueryCommand<Void> {

	/**
	 * Valid output formats.
	 */
	private static Map<String, TupleQueryResultFormat> OUTPUT_FORMATS = ImmutableMap.<String, TupleQueryResultFormat>builder()
		.put("SPARQL", TupleQueryResultFormat.SPARQL)
		.put("JSON", TupleQueryResultFormat.JSON)
		.put("TEXT", TextTableQueryResultWriter.FORMAT)
		.put("CSV", CSVQueryResultWriter.FORMAT)
		.put("TSV", TSVQueryResultWriter.FORMAT)
		.put("HTML", HTMLQueryResultWriter.FORMAT)
		.build();

	// results output format
  @Option(description = "Result format for RDF [NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS] or SPARQL [SPARQL, JSON, TEXT, CSV, TSV, HTML].",
          name = {"-f", "--format"},
          title = "resultFormat")
  public final String mFormat = null;

  // Unlimited arity lets one -b take several whitespace-separated var=value words. Each word
  // becomes one list element, and execute checks it.
  @Option(description = "Variable bindings. One or more variable bindings to apply before executing query. " +
                        "Each binding is provided as a 'var=value' pair; multiple bindings should be separated with whitespaces. " +
                        "Variables must exist in the query and the value should be a valid RDF term in TURTLE syntax. " +
                        "Namespaces stored in the database can be used in the values.",
      title = "variables to bind",
      name = {"-b", "--bind"},
      arity = Integer.MAX_VALUE)
  public final List<String> mVarsToBind = Lists.newArrayList();

  // Resets the inherited query, file and database fields so they start empty for this command.
  @Inject
  public Query(final PasswordReader theReader) {
		super(theReader);

    // clear the inherited query and file options
		mIsFile = false;
		mFile = null;
		mDbName = null;
		mQuery = null;
	}

	@Override
	public void execute(final Connection theConn) throws DrasatorException {
		// Namespaces are fetched once and used both to parse binding values and to write graph and
		// text-table output.
		final Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);

    // Stays an empty immutable map when no bindings are given, so the later loop over it applies
    // nothing.
    Map<String, Value> aParameters = ImmutableMap.of();
    final boolean aIsBindVariables = !mVarsToBind.isEmpty();
    if (aIsBindVariables) {
      aParameters = Maps.newHashMap();
      final TurtleValueParser aParser = new TurtleValueParser(aNamespaces);

      for (String aParameter : mVarsToBind) {
        // Splitting on every "=" means a value that itself contains "=" yields more than two parts
        // and is rejected. "s=" yields one part, because trailing empty strings are dropped, so it
        // throws as well.
        String[] aBinding = aParameter.split("=");
        if (aBinding.length != 2) {
          throw new CliException("Invalid binding: " + aParameter);
        }

        try {
          Value aValue = aParser.parse(aBinding[1]);

          aParameters.put(aBinding[0], aValue);
        }
        catch (Exception e) {
          throw new CliException("Invalid bind value: " + aParameter);
        }
      }
    }

    String aQueryStr = null;

    // An empty query argument counts as no query.
    final boolean aIsQuery = mQuery != null && !mQuery.equals("");
    // read the query from a file when the argument looks like a relative, absolute or Windows drive path
    final boolean aIsDefinitelyFile = mIsFile || aIsQuery && Pattern.matches("^(\\.{0,2}[\\\\|/]|([a-z|A-Z]:[\\\\|/]{2})).*", mQuery);
    // && binds tighter than ||, so the file flag alone forces file reading. Otherwise an argument
    // such as ./q.rq or /tmp/q.rq is read as a path, while select * where {...} is not.
    if (aIsDefinitelyFile) {
      // mFile is used when it is set; otherwise the query argument is taken as the path.
      final File aFile = mFile != null ? mFile : new File(mQuery);
      // A missing file is reported as a CLI error before any read.
      if (!aFile.exists()) {
        throw new CliException(get("query.error.nofile"));
      }

      try {
        aQueryStr = Files.toString(aFile, Charsets.UTF_8);
      }
      catch (IOException e) {
        throw new CliException(e);
      }
    }
    else {
      if (!aIsQuery) {
        throw new CliException(get("query.error.noquery"));
      }

      aQueryStr = mQuery;
    }

    // clean the query
    aQueryStr = CliUtil.cleanQuery(aQueryStr);

    // Taken before parsing, so the table writer's timing and the update duration both include
    // parse and binding time.
    final long aStartTime = System.currentTimeMillis();

		com.selrobex.drasator.api.Query<?> aQuery = null;

		try {
      aQuery = CliUtil.query(aQueryStr, theConn);
		}
		catch (final Exception e) {
			// Only the root cause's message is shown to the user.
			throw new CliException(get("query.error.parse", Throwables.getRootCause(e).getMessage()));
		}

    // Bindings are applied after parsing, because the parsed query object is what accepts
    // parameters.
    for (Map.Entry<String, Value> aBinding : aParameters.entrySet()) {
      aQuery.parameter(aBinding.getKey(), aBinding.getValue());
    }

		if (mVerbose) {
			System.out.println(get("query.msg.exec", aQuery.toString()) +"\n");
    }

    // An empty format string is treated like no format, so each query kind uses its default.
    final boolean aIsFormat = mFormat != null && !mFormat.equals("");

    if (aQuery instanceof BooleanQuery) {
			System.out.println(get("query.msg.result.ask", ((BooleanQuery) aQuery).execute()));
    }

		else if (aQuery instanceof GraphQuery) {
      // Graph results default to N-Triples. An unrecognised format prints the RDF format list and
      // returns before the query executes.
      RDFFormat aFormat = RDFFormat.NTRIPLES;

      if (aIsFormat) {
        aFormat = CliUtil.getFormat(mFormat);

        if (aFormat == null) {
          System.out.println(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
          return;
        }
      }

      CliUtil.writeGraph((Iteration) ((GraphQuery) aQuery).execute(), aFormat, aNamespaces, System.out);
   }

		else if (aQuery instanceof SelectQuery) {
      TupleQueryResultFormat aFormat = TextTableQueryResultWriter.FORMAT;

      if (aIsFormat) {
        // Upper-casing makes the lookup case-insensitive, so csv and CSV both select the CSV
        // writer. A name outside the map prints the list and returns.
        aFormat = OUTPUT_FORMATS.get(mFormat.toUpperCase());

        if (aFormat == null) {
          System.out.println(get("query.error.noformat", mFormat, "SPARQL, JSON, TEXT, CSV, TSV, HTML"));
          return;
        }
      }

      final TupleQueryResultWriter aWriter = QueryResultIO.createWriter(aFormat, System.out);

      // Only the text-table writer receives namespaces and the start time; other writers get the
      // results alone.
      if (aWriter instanceof TextTableQueryResultWriter) {
        TextTableQueryResultWriter aTableWriter = (TextTableQueryResultWriter) aWriter;

        aTableWriter.addNamespaces(aNamespaces);
        aTableWriter.setStartTime(aStartTime);
      }

      TupleQueryResult aResult = ((SelectQuery) aQuery).execute();

      try {
        // report pushes every result row through the writer, and its two checked exceptions are
        // wrapped as DrasatorException.
        QueryResults.report(aResult, aWriter);
      } catch (TupleQueryResultHandlerException e) {
        throw new DrasatorException(e);
      } catch (QueryEvaluationException e) {
        throw new DrasatorException(e);
      }
    }

    else if (aQuery instanceof UpdateQuery) {
      try {
        // A true result prints the time elapsed since the start mark, and false prints a failure
        // message.
        if (((UpdateQuery) aQuery).execute()) {
          final long aTime = System.currentTimeMillis() - aStartTime;

          System.out.println(get("query.update.success", DurationFormat.LONG.format(aTime)));
        }
        else {
          System.out.println(get("query.update.failure"));
        }
      }
      catch (Exception ex) {
        // A MalformedQueryException anywhere in the cause chain is reported as an invalid query
        // instead of being thrown. Other exceptions are rethrown as they are when unchecked or a
        // DrasatorException, and wrapped otherwise.
        if (!Iterables.any(Throwables.getCausalChain(ex), Predicates.instanceOf(MalformedQueryException.class))) {
          Throwables.propagateIfPossible(ex, DrasatorException.class);
          throw new DrasatorException(ex);
        }

        System.out.println(get("query.error.invalid", aQueryStr));
      }

    }
    else {
      // Any other query kind is reported as invalid by printing the cleaned query text.
      System.out.println(get("query.error.invalid", aQueryStr));
    }
  }
}
