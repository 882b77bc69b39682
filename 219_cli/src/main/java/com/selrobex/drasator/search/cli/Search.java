/*
 * Runs a full-text search against one database and prints the hits as a table on standard output.
 * The parsed options are applied to a Searcher taken from the connection before the query string
 * is set and the search runs. The results iteration is read once: first to decide whether anything
 * matched, then row by row into the table. The iteration is closed on every path out of the loop.
 */
package com.selrobex.drasator.search.cli;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.search.SearchConnection;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.api.search.Searcher;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.SimpleQueryCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import org.openrdf.query.QueryEvaluationException;

/**
 * <p>Command line utility to perform full-text search from Drasator</p>
 *
 */
@Command(name = "search",
         description = "Performs a full-text search over the database; prints results on STDOUT.",
         discussion = "Uses Waldo, the Drasator Lucene integration, to perform a full-text search over the contents of the database.  This will return all individuals which have a literal whose value which matches the input search term.  Because the search is over the literal values, but this function returns individuals, you can see repeated individuals when an one has multiple values which match the search term.  If you want to retrieve the literals instead, or want to perform more sophisticated filtering, you can use the SPARQL search syntax which is explained in more detail at http://docs.drasator.com/using/#sd-Searching.",
         examples = {"* Perform the default search",
                     "    $ drasator query search -q 'the search string' myDb",
                     "",
                     "* Perform a search with a minimum threshold and maximum number of results",
                     "    $ drasator query search -q 'the search string' -l 100 -t 5 myDb"})
public final class Search extends SimpleQueryCommand<Void> {
    // Required by the parser, but a blank or whitespace-only value still reaches execute, which
    // rejects it.
    @Option(name = {"-q", "--query"}, required = true, description = "Search query in standard Lucene query syntax.  More information about Lucene query syntax at http://bit.ly/Z02mfV", title = "query")
	public String mQuery;

    // Left null when the flag is omitted, so the searcher keeps its own limit.
    @Option(name = {"-l", "--limit"}, description = "Max number of search results; default: 50.", title = "limit")
    public Integer mLimit;

    // Left null when omitted, so no offset is sent to the searcher.
    @Option(name = {"-o", "--offset"}, description = "Offset search results; default 0.", title = "offset")
    public Integer mOffset;

    // Left null when omitted, so no score cutoff is sent to the searcher.
    @Option(name = {"-t", "--threshold"}, description = "Minimum score threshold for results", title = "threshold")
    public Double mThreshold;

    @Inject
    public Search(final PasswordReader theReader) {
        super(theReader);
    }
    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Trimming catches input such as "   ", which would otherwise pass the null check and be
        // sent as an empty query.
        if (mQuery == null || mQuery.trim().equals("")) {
            throw new DrasatorException(get("search.error.noquery"));
        }

        final Searcher aSearcher = theConn.as(SearchConnection.class)
                                        .search();
        // Each optional setting is applied only when given, so omitted flags never overwrite the
        // searcher's defaults with null.
        if (mLimit != null) {
            aSearcher.limit(mLimit);
        }

        if (mOffset != null) {
            aSearcher.offset(mOffset);
        }

        if (mThreshold != null) {
            aSearcher.threshold(mThreshold);
        }

        // The trimmed text is sent, so leading or trailing spaces do not become part of the query.
        aSearcher.query(mQuery.trim());

        SearchResults aResults = aSearcher.search();
        Iteration<SearchResult, QueryEvaluationException> resultIt = aResults.iteration();
        try {
            // Checking for a first hit before building the table prints a message instead of a
            // table with only headers.
            if (!resultIt.hasNext()) {
                System.out.println(get("search.msg.noresults"));
            }
            else {
                // columns: index, score, hit
                String[] aCols = {get("search.msg.index"), get("search.msg.score"), get("search.msg.hit")};

                TextTabularOutput output =
                        new TextTabularOutput(System.out, aCols);

                while (resultIt.hasNext()) {
                    final SearchResult aResult = resultIt.next();

                    // The result index starts at zero, so adding one makes the first hit show as
                    // 1.
                    output.addRow(aResult.getIndex() + 1, Numbers.readable(aResult.getScore()), aResult.getHit());
                }

                // Rows are collected by addRow and written to standard output only by this call.
                output.output();
            }
        }
        catch (QueryEvaluationException e) {
            // Wrapping the query failure keeps the method within its declared DrasatorException.
            throw new DrasatorException(e);
        }
        finally {
            // Closing in finally releases the iteration whether the results were printed or
            // reading them failed. A failure to close becomes an AssertionError, not a
            // DrasatorException.
            try {
                resultIt.close();
            }
            catch (QueryEvaluationException e) {
                // Won't happen
                throw new AssertionError();
            }
        }
    }

    @Override
    protected String connectionString() {
        // The database name given on the command line, such as myDb in the examples, is used as
        // the connection string.
        return mDbName;
    }
}
