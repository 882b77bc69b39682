package com.selrobex.drasator.search.cli;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.api.search.Searcher;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.SimpleQueryCommand;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.QueryExecutionFailure;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>Perform a full-text search on the database</p>
 */
@Command (name = "search",
/* Help String */      description = "Performs a full-text search over the database; prints results on STDOUT.",
          discussion = "Uses Waldo, the Drasator Lucene integration, to perform a full-text search over the contents of " +
                       "the database.  This will return all individuals which have a literal whose value which matches " +
                       "the input search term.  Because the search is over the literal values, but this function returns " +
                       "individuals, you can see repeated individuals when an one has multiple values which match the " +
                       "search term.  If you want to retrieve the literals instead, or want to perform more sophisticated " +
                       "filtering, you can use the SPARQL search syntax which is explained in more detail at " +
                       "http://docs.vendor.example/#_searching.",
          examples = {
              "* Perform the default search",
              "    $ drasator query search -q 'the search string' myDb",
              "",
              "* Perform a search with a minimum threshold and maximum number of results",
              "    $ drasator query search -q 'the search string' -l 100 -t 5 myDb"
})
public final class Search extends SimpleQueryCommand<Void> {

    @Option (name = {"-q", "--query"},
/* Help String */      description = "Search query in standard Lucene query syntax.  More information about Lucene query syntax at http://bit.ly/Z02mfV",
            required = true,
               title = "query")
    public String mQuery;

    @Option(name = {"-l","--limit"},
/* Help string */      description = "Max number of search results; default: 50.",
               title = "limit")
    public Integer mLimit;

    @Option(name = {"-o", "--offset"},
/* Help String */      description = "Offset search results; default 0.",
               title = "offset")
    public Integer mOffset;

    @Option(name = {"-t", "--threshold"},
/* Help String */   description = "Minimum score threshold for results",
            title = "threshold")
    public Double mThreshold;

    @Option(name = {"-g", "--named-graph", "--named-graphs"},
            title = "named graphs",
            arity = Integer.MAX_VALUE,
/* Help String */ description = "Named graph(s) to search.  Multiple graphs are separated by whitespaces, e.g., '-g \"urn:context1 urn:context2\"'. " +
                                "The keyword 'ALL' can be used to denote the entire database, 'NAMED' for only the named graphs, and " +
                                "'DEFAULT' for the default graph. By default, searches are only over the default graph.  When used as the " +
                                "last option, values should be followed by '--' to denote the end of the named graphs.")
    public List<String> mGraphs;

    @Inject
    public Search(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        // A null or whitespace-only query is rejected before any search is built. The same trimmed
        // text is what gets sent.
        if (mQuery == null || mQuery.trim()
                                    .equals("")) {
            throw new DrasatorException(get("search.error.noquery"));
        }

        final SearchConnection aSearchConn = theConn.as(SearchConnection.class);
        final Searcher aSearcher = aSearchConn.search();

        // Limit, offset and threshold are set only when given, so the searcher's own defaults
        // apply otherwise.
        if (mLimit != null) {
            aSearcher.limit(mLimit);
        }

        if (mOffset != null) {
            aSearcher.offset(mOffset);
        }

        if (mThreshold != null) {
            aSearcher.threshold(mThreshold);
        }

        // Each graph string becomes an IRI in the same order; without -g no graph restriction is
        // passed.
        if (mGraphs != null) {
            // a value may name several graphs separated by whitespace, as the option's help shows
            final List<String> aValues = mGraphs.stream().flatMap(aValue -> Arrays.stream(aValue.trim().split("\\s+"))).collect(Collectors.toList());
            final IRI[] aGraphs = new IRI[aValues.size()];

            for (int i = 0; i < aValues.size(); i++) {
                // the keywords the option's help names, else an IRI
                final String aGraph = aValues.get(i);
                aGraphs[i] = aGraph.equalsIgnoreCase("ALL") ? Contexts.ALL
                             : aGraph.equalsIgnoreCase("NAMED") ? Contexts.NAMED
                             : aGraph.equalsIgnoreCase("DEFAULT") ? Contexts.DEFAULT
                             : Values.iri(aGraph);
            }

            aSearcher.in(aGraphs);
        }

        aSearcher.query(mQuery.trim());

        final SearchResults aResults = aSearcher.search();

        // The iterator is closed even when reading fails, and a query failure is rethrown as a
        // DrasatorException.
        try (CloseableIterator<SearchResult> resultIt = aResults.iterator()) {
            // With no hits, a message is printed instead of an empty table, and namespaces are
            // never fetched.
            if (!resultIt.hasNext()) {
                System.out.println(get("search.msg.noresults"));
            }
            else {
                // Namespaces are read once, so every row uses the same prefixes.
                final Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);
                final TurtleValueWriter aWriter = new TurtleValueWriter(aNamespaces);

                final String[] aCols = { get("search.msg.index"), get("search.msg.score"), get("search.msg.hit") };

                final TextTabularOutput aTable = new TextTabularOutput(System.out, aCols);

                while (resultIt.hasNext()) {
                    final SearchResult aResult = resultIt.next();

                    // The result index is shown plus one, so the first hit is listed as 1 rather
                    // than 0.
                    aTable.addRow(aResult.getIndex() + 1, Numbers.readable(aResult.getScore()),
                                  formatResource(aResult.getHit(), aWriter));
                }

                aTable.output();
            }
        }
        catch (QueryExecutionFailure e) {
            throw new DrasatorException(e);
        }
    }

    // Renders a hit for display, shortening IRIs with the database namespaces.
    private static String formatResource(final Resource theResource, final TurtleValueWriter theWriter) {
        if (theResource instanceof IRI) {
            final String written = theWriter.write(theResource);
            // A full IRI is written in angle brackets, so they are stripped for the table, e.g.
            // "<urn:a>" becomes "urn:a"; a prefixed name such as "ex:a" has no bracket and is kept
            // as written. This relies on the writer never returning an empty string.
            return written.charAt(0) == '<' ? written.substring(1, written.length() - 1) : written;
        }
        else {
            // Any resource that is not an IRI is shown by its lexical form.
            return Value.lex(theResource);
        }
    }

    @Override
    protected String connectionString() {
        // The command connects to the database named on the command line.
        return mDbName;
    }
}
