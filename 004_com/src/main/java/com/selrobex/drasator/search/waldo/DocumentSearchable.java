package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.search.AnalyzerFactory;
import com.selrobex.drasator.search.InternalSearchResult;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndexOptions;
import com.selrobex.drasator.search.Searchable;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * Parses query strings against the value field. The one QueryParser is reused on every call and
 * QueryParser is not thread-safe, so calls must not overlap.
 */
public final class DocumentSearchable implements Searchable {

    private DocumentSearchIndexConnection mSearchIndexConnection;

    /**
     * The number of top document hits to return
     */
    private int mTopHits;

    /**
     * The minimum score of results to return
     */
    private double mThreshold;

    /**
     * The QueryParser to use for turning Strings into Queries
     */
    private final QueryParser mParser;
    
    // Search options. Passed in by the IndexConnection
    private final Options mOptions; 
    
    // If a search result needs a score to be returned
    private boolean mRequiresScoring;

    public DocumentSearchable(DocumentSearchIndexConnection theSearchIndexConnection, Options theOptions, Analyzer theAnalyzer) {
        this.mSearchIndexConnection = theSearchIndexConnection;
        mParser = new QueryParser(WaldoFields.VALUE, theAnalyzer);
        mOptions = theOptions;
        // Taken from the combined options; -1 means no limit.
        mTopHits = theOptions.get(SearchIndexOptions.DEFAULT_LIMIT);
        // -1 means no score threshold.
        mThreshold = -1;
        mRequiresScoring = true;
    }

    @Override
    public List<InternalSearchResult> search(final String theSearchQuery) throws SearchException {
        return search(theSearchQuery, 0, mTopHits);
    }

    @Override
    public List<InternalSearchResult> search(final String theSearchQuery, final int theOffset, final int theLimit) throws SearchException {
        Preconditions.checkArgument(theOffset >= 0, "Invalid offset %s", theOffset);
        // -1 is the only negative limit allowed and means unbounded.
        Preconditions.checkArgument(theLimit >= -1, "Invalid limit %s", theLimit);

        try {
            mParser.setAllowLeadingWildcard(mOptions.is(SearchIndexOptions.LEADING_WILDCARD_SEARCH_ENABLED));
            final Query aQuery = mParser.parse(theSearchQuery);

            // If the search doesn't require scoring and there isn't a limit, offset or threshold,
            // collect all matching docs without scoring
            if (! mRequiresScoring && (theLimit == -1) && theOffset == 0 && mThreshold == -1) {
                return mSearchIndexConnection.search(aQuery);
            }
            else {
                final Sort aSort;
                final int aLimit;

                // Unbounded: results come in index order instead of by score, and the connection
                // still caps them at its query limit.
                if (theLimit == -1) {
                    aSort = Sort.INDEXORDER;
                    aLimit = Integer.MAX_VALUE;
                }
                else {
                    aSort = null;
                    aLimit = theLimit;
                }

                return mSearchIndexConnection.search(aQuery, theOffset, aLimit, mThreshold, aSort);
            }
        } 
        catch (Exception e) {
            throw new SearchException(e);
        }
    }

    /**
     * The Lucene query a search for the given text runs, or null if the text is not a valid query
     */
    public Query parseLuceneQuery(final String theSearchQuery) {
        try {
            mParser.setAllowLeadingWildcard(mOptions.is(SearchIndexOptions.LEADING_WILDCARD_SEARCH_ENABLED));
            return mParser.parse(theSearchQuery);
        }
        catch (ParseException e) {
            return null;
        }
    }

    /**
     * Makes analyzers like the one this searchable parses query text with
     */
    public AnalyzerFactory getAnalyzerFactory() {
        return mSearchIndexConnection.getAnalyzerFactory();
    }

    @Override
    public int count(final String theSearchQuery, final int theOffset, final int theLimit) throws SearchException {
        Preconditions.checkArgument(theOffset >= 0, "Invalid offset %s", theOffset);
        Preconditions.checkArgument(theLimit >= -1, "Invalid limit %s", theLimit);

        try {
            mParser.setAllowLeadingWildcard(mOptions.is(SearchIndexOptions.LEADING_WILDCARD_SEARCH_ENABLED));
            final Query aQuery = mParser.parse(theSearchQuery);

            // Counts every match, ignoring the query limit and threshold, so this can exceed what
            // search returns. Example: 50 matches, offset 10, limit 20 gives 20; offset 60 gives
            // 0.
            int aTotal = mSearchIndexConnection.numDocs(aQuery);
            // remove all of the hits that we're skipping... cannot be less than zero of course
            aTotal = Math.max(0, aTotal - theOffset);

            // now if there is a limit, limit the count as well
            if (theLimit >= 0) {
                aTotal = Math.min(aTotal, theLimit);
            }

            return aTotal;
        }
        catch (Exception e) {
            throw new SearchException(e);
        }
    }

    @Override
    public void setDefaultLimit(final int theLimit) {
        Preconditions.checkArgument(theLimit >= -1, "Invalid limit %s", theLimit);
        mTopHits = theLimit;
    }

    @Override
    public void setRequiresScoring(final boolean theRequiresScoring) {
        mRequiresScoring = theRequiresScoring;
    }

    @Override
    public double getThreshold() {
        return mThreshold;
    }

    @Override
    public void setThreshold(final double theThreshold) {
        // Any value from -1 up to 0 disables filtering, since only positive thresholds are
        // applied.
        Preconditions.checkArgument(theThreshold >= -1.0, "Invalid threshold %s", theThreshold);
        mThreshold = theThreshold;
    }
}
