package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.search.InternalSearchResult;
import com.selrobex.drasator.search.InternalSearchResults;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.Searchable;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;

/**
 * <p>A {@link Searchable} implementation which operates over a Lucene index.</p>
 */
public final class DocumentSearchable implements Searchable {

    /**
     * The default limit, when not explicitly set
     */
    public static final int DEFAULT_LIMIT = 50;

    /**
     * Sentinel meaning no threshold; setThreshold ignores it, so a threshold once set cannot be
     * reset to none.
     */
    public static final double NO_MINIMUM_THRESHOLD = -1.0;

    private SearchIndexConnection mSearchIndexConnection;

    /**
     * The maximum default number of results returned when searching
     */
    private int mTopHits = DEFAULT_LIMIT;

    /**
     * The default threshold for results returned when searching (the minimum score for SearchHits that will be returned)
     */
    private double mThreshold = NO_MINIMUM_THRESHOLD;

    /**
     * This flag is true if a limit is explicitly set
     */
    private boolean limitSet = false;

    /**
     * This flag is true if  threshold is set (and therefore we should only return the hits with the MIN score of N)
     */
    private boolean limitThreshold = false;

    /**
     * Sorts numerically by the IDs of the docs in the index rather than by score, since ordering by score is
     * ambiguous when all the scores are identical.
     */
    private final Sort mSort = new Sort(new SortField("id", SortField.Type.LONG));

    /**
     * The query parser
     */
    private final QueryParser mParser;

    /**
     * Construct a new {@link DocumentSearchable} over the provided {@code theSearchIndexConnection}
     *
     * @param theSearchIndexConnection the connection to the search index
     */
    public DocumentSearchable(final SearchIndexConnection theSearchIndexConnection) {
        mSearchIndexConnection = theSearchIndexConnection;
        mParser = new QueryParser(Waldo.LUCENE_VERSION, "value", new StandardAnalyzer(Waldo.LUCENE_VERSION));
    }

    @Override
    public InternalSearchResults search(String theSearchQuery) throws SearchException {
        // Searches the single graph id -1, which still gets a context filter because only -2 and 0
        // skip it.
        return this.search(theSearchQuery, new long[] { -1 }, 0, this.mTopHits);
    }

    @Override
    public InternalSearchResults search(final String theSearchQuery, final long[] theNamedGraphs) throws SearchException {
        return this.search(theSearchQuery, theNamedGraphs, 0, this.mTopHits);
    }

    @Override
    public InternalSearchResults search(final String theSearchQuery, final int theOffset, final int theCount) throws SearchException {
        return this.search(theSearchQuery, new long[] { -1 }, theOffset, theCount);
    }

    @Override
    public InternalSearchResults search(final String theSearchQuery, final long[] theNamedGraphs, final int theOffset, final int theCount) throws SearchException {
        // Let Lucene sort by ID when neither a limit nor a threshold is set; sort manually when a limit is set.
        boolean sortByIDwithLucene = ! this.limitSet && ! this.limitThreshold;
        // With a threshold but no limit, results stay in Lucene's score order, which the threshold
        // cutoff below relies on.
        boolean sortByIDManually = limitSet;

        try {
            List<InternalSearchResult> aResults = Lists.newArrayList();

            // check if we should allow leading wildcard
            mParser.setAllowLeadingWildcard(DrasatorConfiguration.get().LEADING_WILDCARD_SEARCH_ENABLED
                                            || SystemUtil.getPropertyAsBoolean("test.easteregg.leading.wildcard.search.enabled", false));

            for (long theNamedGraph : theNamedGraphs) {
                // The query is re-parsed for every graph; a parse error surfaces as
                // SearchException.
                final Query query1 = mParser.parse(theSearchQuery);

                BooleanQuery aQuery = new BooleanQuery();

                // Add the default query
                aQuery.add(query1, BooleanClause.Occur.MUST);

                // Match the exact named graph; no context filter is added for the graph ids -2 and 0
                if (theNamedGraph != -2L &&
                    theNamedGraph != 0L) {

                    // The precision step of Integer.MAX_VALUE with equal inclusive bounds gives an
                    // exact match on one context value.
                    final Query query2 = NumericRangeQuery.newLongRange("context", Integer.MAX_VALUE, theNamedGraph, theNamedGraph, true, true);

                    aQuery.add(query2, BooleanClause.Occur.MUST);
                }

                // Lucene skips nothing, so offset plus count documents are fetched and the offset
                // is applied below. Offset 20 with count 10 fetches 30.
                TopDocs aResultDocs = sortByIDwithLucene
                                      ? mSearchIndexConnection.search(aQuery, theOffset+theCount, mSort)
                                      : mSearchIndexConnection.search(aQuery, theOffset+theCount);

                int aIndex = 0; //keeps track of where we are in the results step by step in case we need to skip a page.

                for (ScoreDoc aScoreDoc : aResultDocs.scoreDocs) {
                    Document d = mSearchIndexConnection.doc(aScoreDoc.doc);
                    if (d != null) {
                        IndexableField[] aContexts = d.getFields("context");
                        // Each document yields one result per context value, so paging counts
                        // contexts, not documents.
                        int cardinality = aContexts.length;

                        // if the document score is lower than the theshold and a threshold limit was set, we won't return it or any of the
                        // lower scores either! (Note: we still might not return all of these results though if they're not all relevant to the specified list of graphs!)
                        //
                        // NOTE: If the threshold is 0.0, we still return the result...
                        //
                        if (this.mThreshold!=NO_MINIMUM_THRESHOLD && aScoreDoc.score < this.mThreshold) {
                            break;
                        }

                        // The whole document falls before the offset, so all its contexts are
                        // skipped.
                        if (aIndex+cardinality <= theOffset) {
                            aIndex += cardinality;
                        } else {
                            // Page position offset within contexts (nonzero on page boundaries)
                            int aCxtOffset = aIndex >= theOffset ? 0 : (theOffset - aIndex);
                            // With aIndex 8, offset 10 and 5 contexts, aCxtOffset is 2. aIndex
                            // becomes 10, and contexts 2 to 4 are returned at positions 10, 11 and
                            // 12.
                            aIndex += aCxtOffset;
                            final long id = d.getField("id").numericValue().longValue();
                            for (int i = aCxtOffset; i < aContexts.length; i++){
                                final InternalSearchResult aResult = InternalSearchResult.create(aScoreDoc.doc,
                                                                                                 id,
                                                                                                 aScoreDoc.score,
                                                                                                 aIndex,
                                                                                                 aContexts[i].numericValue().longValue());
                                aResults.add(aResult);
                                aIndex++;
                            }
                        }
                    }
                }

                if (sortByIDManually) {
                    // Runs after each graph over every result gathered so far, using
                    // InternalSearchResult's natural order.
                    Collections.sort(aResults);
                }
            }

            // The cap applies to the total across all graphs: the smaller of theCount and
            // mTopHits. Count 100 with the default limit returns at most 50.
            return new InternalSearchResults(theSearchQuery, aResults.subList(0, Math.min(aResults.size(), Math.min(theCount, this.mTopHits))), Lists.newArrayList(), theOffset);
        }
        catch (Exception e) {
            throw new SearchException(e);
        }
    }

    @Override
    public int getDefaultLimit() {
        return this.mTopHits;
    }

    @Override
    public double getThreshold() {
        return this.mThreshold;
    }

    @Override
    public void setDefaultLimit(int theLimit) {
        // Once set, results are sorted manually after the search instead of by Lucene's id sort.
        this.limitSet = true; // mark the limit as explicitly set
        this.mTopHits = theLimit;
    }

    @Override
    public void setThreshold(double theThreshold) {
        if (theThreshold!=NO_MINIMUM_THRESHOLD) {
            this.limitThreshold = true;
            this.mThreshold = theThreshold;
        }
    }
}
