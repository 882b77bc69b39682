/*
 * Runs a full-text search from the command line. The query is checked, then a Searcher is taken
 * from the connection and given the optional limit, offset and threshold before search() runs. The
 * results are printed to standard output as a text table with index, score and hit columns, or as
 * a single message when there are none.
 */
package com.selrobex.drasator.search.cli;

import com.selrobex.common.base.Numbers;
import com.selrobex.common.dataexporter.AbstractTabularOutput;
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
 * <p>Full-text search over the database; prints results on STDOUT.</p>
 */
@Command(name = "search",
        description = "Performs a full-text search over the database; prints results on STDOUT.",
        discussion = "Uses Waldo, the Drasator Lucene integration, to perform a full-text search over " +
                     "the contents of the database.  This will return all individuals which have a " +
                     "literal whose value which matches the input search term.  Because the search " +
                     "is over the literal values, but this function returns individuals, you can see " +
                     "repeated individuals when an one has multiple values which match the search term.  " +
                     "If you want to retrieve the literals instead, or want to perform more sophisticated " +
                     "filtering, you can use the SPARQL search syntax which is explained in more detail at " +
                     "http://docs.example/using/#sd-Searching.",
        examples = {
                "* Perform the default search",
                "    $ drasator query search -q 'the search string' myDb",
                "",
                "* Perform a search with a minimum threshold and maximum number of results",
                "    $ drasator query search -q 'the search string' -l 100 -t 5 myDb"
        })
public final class Search extends SimpleQueryCommand<Void> {

    // The option parser requires this value, but execute still rejects a blank one, and the query
    // sent to the searcher is the trimmed text.
    @Option(name = {"-q", "--query"},
            description = "Search query in standard Lucene query syntax.  More information about Lucene query syntax at" +
                          " http://bit.ly/Z02mfV", title = "query", required = true)
    public String mQuery;

    @Option(name = {"-l", "--limit"},
            description = "Max number of search results; default: 50.", title = "limit")
    public Integer mLimit;

    @Option(name = {"-o", "--offset"},
            description = "Offset search results; default 0.", title = "offset")
    public Integer mOffset;

    @Option(name = {"-t", "--threshold"},
            description = "Minimum score threshold for results", title = "threshold")
    public Double mThreshold;

    @Inject
    public Search(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Because the text is trimmed first, a query of only spaces such as "   " also fails here,
        // with the message looked up under "search.error.noquery".
        if (mQuery == null || mQuery.trim().equals("")) {
            throw new DrasatorException(get("search.error.noquery"));
        }

        // The connection is viewed through its search interface; the calls below configure the
        // searcher, and only then does search() run with those settings.
        final Searcher aSearcher = theConn.as(SearchConnection.class).search();

        // Limit, offset and threshold are applied only when given on the command line; when an
        // option is left null no call is made, so the searcher's own setting stands.
        if (mLimit != null) {
            aSearcher.limit(mLimit);
        }

        if (mOffset != null) {
            aSearcher.offset(mOffset);
        }

        if (mThreshold != null) {
            aSearcher.threshold(mThreshold);
        }

        aSearcher.query(mQuery.trim());

        SearchResults aResults = aSearcher.search();

        // The iteration is closed in the finally block whether the rows print normally or
        // evaluation fails part way through.
        Iteration<SearchResult, QueryEvaluationException> resultIt = aResults.iteration();
        try {
            // Emptiness is checked once before the table is built, so the header is printed only
            // when at least one row follows.
            if (!resultIt.hasNext()) {
                System.out.println(get("search.msg.noresults"));
            }
            else {
                String[] aCols = { get("search.msg.index"),
                                   get("search.msg.score"),
                                   get("search.msg.hit")
                };
                AbstractTabularOutput aTable = new TextTabularOutput(System.out, aCols);
                while (resultIt.hasNext()) {
                    SearchResult aResult = resultIt.next();

                    // Result indexes are shown 1-based, so the first result, with index 0, prints
                    // as 1; the score is formatted through Numbers.readable.
                    aTable.addRow(aResult.getIndex() + 1, Numbers.readable(aResult.getScore()), aResult.getHit());
                }
                aTable.output();
            }
        }
        catch (QueryEvaluationException e) {
            // Evaluation failures from hasNext or next are wrapped in DrasatorException, the only
            // checked exception this command declares.
            throw new DrasatorException(e);
        }
        finally {
            try {
                resultIt.close();
            }
            catch (QueryEvaluationException e) {
                // A failure while closing the iteration becomes an AssertionError instead of a
                // DrasatorException.
                throw new AssertionError();
            }
        }
    }

    @Override
    protected String connectionString() {
        // The database name inherited from the base command is used unchanged as the connection
        // string.
        return mDbName;
    }
}
