/*
 * Shared base for query commands that print results to standard output. writeOutput dispatches on
 * the runtime type of the query. Ask queries print a boolean message and graph queries stream
 * serialized RDF. Select and select-plan queries go through executeTupleQuery. Path queries render
 * through a path writer or fall back to tuple output. Update queries run in a transaction begun
 * here unless the caller already holds one. Format names are upper-cased and looked up in
 * OUTPUT_FORMATS for tuple-style output, or resolved by CliUtil.getFormat for RDF. An unknown name
 * raises a CliException that lists the accepted names.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.resultio.PathQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TextPathQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TextTablePathQueryResultWriter;
import com.selrobex.common.rdf.query.resultio.TextTableQueryResultWriter;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.ParameterizedQueryCommand;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultHandlerException;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriters;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import io.airlift.command.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.function.Supplier;

public abstract class QueryWithOutput<T> extends ParameterizedQueryCommand<T> {

	/**
	 * A null or empty value selects the default of each query kind: Turtle for graph queries and a
	 * text table for select and path queries.
	 */
	@Option(description = "Result format for RDF [NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD] or SPARQL [SPARQL, JSON, TEXT, TABLE, CSV, TSV, HTML].", name = { "-f", "--format" }, title = "resultFormat")
	public final String mFormat = null;

    @Inject
    public QueryWithOutput(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     * theNamespaces is a Supplier and is only invoked when a text-table or path writer is set up,
     * so other formats never fetch namespaces. theStartTime goes to table writers and to
     * commitAndClose. isInTx is true when the caller already holds a transaction.
     */
    public static void writeOutput(final Connection theConn, final com.selrobex.drasator.api.Query<?> theQuery, final String theFormat, final Supplier<Iterable<Namespace>> theNamespaces, final long theStartTime, final boolean isInTx) {

		// This flag only guards the graph and path branches; executeTupleQuery repeats its own
		// null-or-empty check on the name.
		final boolean aIsFormat = theFormat != null && !theFormat.equals("");
		if (theQuery instanceof BooleanQuery) {
			System.out.println(get("query.msg.result.ask", ((BooleanQuery) theQuery).execute()));
		}
		else if (theQuery instanceof GraphQuery) {
			final GraphQuery aGraphQuery =(GraphQuery) theQuery;
			RDFFormat aFormat = RDFFormats.TURTLE;
			if (aIsFormat) {
				aFormat = CliUtil.getFormat(theFormat);
				if (aFormat == null) {
					throw new CliException(get("query.error.noformat", theFormat, "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD"));
				}
			}
			// try-with-resources closes the result stream even if copying fails, and an
			// IOException is wrapped in a DrasatorException.
			try (InputStream in = aGraphQuery.execute(aFormat)) {
				ByteStreams.copy(in, System.out);
			} catch (IOException e) {
				throw new DrasatorException(e);
			}
		}
		else if (theQuery instanceof SelectQuery) {
			executeTupleQuery((ReadQuery<SelectQueryResult>)((SelectQuery) theQuery), theFormat, theNamespaces, theStartTime);
		}
        else if (theQuery instanceof SelectPlanQuery) {
            executeTupleQuery((ReadQuery<SelectQueryResult>)((SelectPlanQuery) theQuery), theFormat, theNamespaces, theStartTime);
        }
        else if (theQuery instanceof PathQuery) {
            // For path queries the default is a text table. "TEXT" in any case selects the plain
            // path writer by setting the format to null. Any other name must be a key of
            // OUTPUT_FORMATS.
            QueryResultFormat aFormat = TextTableQueryResultWriter.FORMAT;
            if (aIsFormat) {
                if (theFormat.toUpperCase().equals("TEXT")) {
                    // special-case format for path queries
                    aFormat = null;
                }
                else {
                    aFormat = OUTPUT_FORMATS.get(theFormat.toUpperCase());
                    if (aFormat == null) {
                        throw new CliException(get("query.error.noformat", theFormat, "SPARQL, JSON, TEXT, TABLE, CSV, TSV, HTML"));
                    }
                }
            }
            // Only the two text styles render paths directly. Any other format re-enters
            // executeTupleQuery with the original name, which looks it up again. For example,
            // "csv" resolves to the CSV format and is then streamed as tuples.
            if (aFormat == null || aFormat == TextTableQueryResultWriter.FORMAT) {
                final PathQueryResult aPaths = ((PathQuery) theQuery).execute();
                // The table writer receives every start, end and edge variable name. The plain
                // writer takes only the first start and first end name, so get(0) requires both
                // lists to be non-empty.
                final PathQueryResultWriter aResultWriter =  (aFormat == TextTableQueryResultWriter.FORMAT) ?
                        new TextTablePathQueryResultWriter(System.out,
                                aPaths.getPathStartVariableNames(),
                                aPaths.getPathEndVariableNames(),
                                aPaths.getEdgeVariableNames(),
                                WriterOptions.defaults()) :
                        new TextPathQueryResultWriter(System.out,
                                aPaths.getPathStartVariableNames().get(0),
                                aPaths.getPathEndVariableNames().get(0));
                setupResultWriter(aResultWriter, theNamespaces.get(), theStartTime);
                renderPaths(aPaths, aResultWriter);
            } else {
                executeTupleQuery((ReadQuery<SelectQueryResult>) theQuery, theFormat, theNamespaces, theStartTime);
            }
		}
		else if (theQuery instanceof UpdateQuery) {
			try {

				// The transaction is begun only when none is held. Passing !isInTx tells
				// commitAndClose whether this call opened the transaction it is ending.
				if (!isInTx) {
                    theConn.begin();
                }

				((UpdateQuery) theQuery).execute();

				commitAndClose(theConn, theStartTime, !isInTx);

			}
			catch (final Exception e) {
                // A MalformedQuery anywhere in the cause chain becomes a CliException with its
                // user message. Otherwise DrasatorException and unchecked exceptions are rethrown
                // as they are, and anything else is wrapped.
                final Iterator<MalformedQuery> malformed = Iterators.filter(Throwables.getCausalChain(e).iterator(), MalformedQuery.class);
                if (malformed.hasNext()) {
                    throw new CliException(get("query.error.invalid", CliUtil.getUserMessage(malformed.next())));
                }
                Throwables.propagateIfPossible(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
		}
		else {
			// Any query type not matched above, including null, is rejected here.
			throw new CliException(get("query.error.invalid"));
		}
	}

    /**
     * Only text-table writers take namespaces and a start time. Any other writer, or a null one,
     * passes through unchanged because instanceof is false.
     */
    private static void setupResultWriter(QueryResultWriter theWriter, Iterable<Namespace> theNamespaces, long theStartTime) {
        if (theWriter instanceof TextTableQueryResultWriter) {
            final TextTableQueryResultWriter aTableWriter = (TextTableQueryResultWriter) theWriter;
            aTableWriter.addNamespaces(theNamespaces);
            aTableWriter.setStartTime(theStartTime);
        }

    }

    /**
     * Resolves the tuple output format, defaulting to a text table. The name is upper-cased before
     * lookup, so "json" finds the JSON entry.
     */
    private static void executeTupleQuery(ReadQuery<SelectQueryResult> theQuery, String theFormatName, Supplier<Iterable<Namespace>> theNamespaces, long theStartTime) {
        QueryResultFormat aFormat = QueryResultFormats.TEXT_TABLE;

        if (!Strings.isNullOrEmpty(theFormatName)) {
            aFormat = OUTPUT_FORMATS.get(theFormatName.toUpperCase());
            if (aFormat == null) {
                throw new CliException(get("query.error.noformat", theFormatName, "SPARQL, JSON, TEXT, TABLE, CSV, TSV, HTML"));
            }
        }

        // Text-table output is parsed and rendered locally so the namespaces can be applied. Every
        // other format is copied as raw bytes from the server's stream.
        if (aFormat.equals(QueryResultFormats.TEXT_TABLE)) {
            // special case the TEXT_TABLE so we add the namespaces
            renderTuples(theQuery.execute(), aFormat, theNamespaces.get(), theStartTime);
        } else {
            // default handling - we get the result in the given format and print to the output.
            try (InputStream in = theQuery.execute(aFormat)) {
                ByteStreams.copy(in, System.out);
            } catch (IOException e) {
                throw new DrasatorException(e);
            }
        }
    }


    private static void renderTuples(final SelectQueryResult theResults, final QueryResultFormat theFormat, final Iterable<Namespace> theNamespaces, final long theStartTime) {
        // The writer options turn xsd:string literals into plain literals in the rendered table.
        final Options aOpts = WriterOptions.defaults().set(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL, true);
        final SelectQueryResultWriter aWriter = (SelectQueryResultWriter) QueryResultWriters.to(System.out, theFormat, aOpts).orElse(null);
        setupResultWriter(aWriter, theNamespaces, theStartTime);
        try {
            // report walks the whole result and feeds each row to the writer. Handler and
            // execution failures are rethrown as DrasatorException.
            QueryResults.report(theResults, aWriter);
        } catch (QueryResultHandlerException | QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Writes path results in the sequence start, variables, one handlePath per path, then end. The
     * finally block closes the result even when writing fails.
     */
    private static void renderPaths(final PathQueryResult thePathResult, final PathQueryResultWriter theWriter) {
        try {
            theWriter.start();
            // The variable order is start names, then edge names, then end names. For example,
            // start [s], edges [e] and end [o] give [s, e, o].
            final ImmutableList<String> vars = ImmutableList.copyOf(Iterators.concat(thePathResult.getPathStartVariableNames().iterator(),
                    Iterators.concat(thePathResult.getEdgeVariableNames().iterator(),
                            thePathResult.getPathEndVariableNames().iterator())));
            theWriter.variables(vars);
            while (thePathResult.hasNext()) {
                Path aPath = thePathResult.next();
                theWriter.handlePath(aPath);
            }
        } catch (QueryResultHandlerException | QueryExecutionFailure e) {
            throw new DrasatorException(e);
        } finally {
            thePathResult.close();
        }
        // end is reached only when no exception was thrown, so a failed write never emits the
        // closing part.
        theWriter.end();
    }


}
