/*
 * Builds search indexes over a Lucene directory, either held in memory or on disk, and hands out
 * builders whose searchables are DocumentSearchable instances configured with a result limit, a
 * score threshold, or both. The directory and limit are passed to the superclass, and the builder
 * gets the same directory. For each connection it is asked to wrap, the builder sets the requested
 * options on a fresh searchable.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.search.InternalSearchResults;
import com.selrobex.drasator.search.QuerySuggestion;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.Searchable;
import com.selrobex.drasator.search.SearchableBuilder;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

final class DocumentSearchIndex extends AbstractSearchIndex implements SearchIndex {

    DocumentSearchIndex(final Directory theDir, final SearchLimit theLimit) {
        super(theDir, theLimit);
    }

    /**
     * The index lives only in process memory, so its contents are gone once the JVM exits.
     */
    public static DocumentSearchIndex memory(final SearchLimit theLimit) {
        return new DocumentSearchIndex(new RAMDirectory(), theLimit);
    }

    /**
     * FSDirectory.open chooses a file-system directory implementation for the path, and an
     * IOException from opening it reaches the caller.
     */
    public static DocumentSearchIndex disk(final File theFile, final SearchLimit theLimit) throws IOException {
        return new DocumentSearchIndex(FSDirectory.open(theFile), theLimit);
    }

    /**
     * Wraps a directory the caller has already opened, as the factory does after FSDirectory.open.
     */
    public static DocumentSearchIndex create(final Directory theDir, final SearchLimit theLimit) throws IOException {
        return new DocumentSearchIndex(theDir, theLimit);
    }

    @Override
    public SearchableBuilder<Integer> searchable() {
        return new AbstractSearchableBuilder<Integer>(getDirectory()) {

            @Override
            protected Searchable createSearchable(final Directory theIndex, final int theTopHits, final QuerySuggestion theSuggestion, final Predicate<InternalSearchResults> theSuggestionPredicate) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected Searchable createSearchable(final SearchIndexConnection theSearchIndexConnection, final int theNumMaxResults) {
                DocumentSearchable result = new DocumentSearchable(theSearchIndexConnection);
                // setDefaultLimit also marks the limit as explicitly set, which makes the
                // searchable sort results itself instead of asking Lucene to sort by id.
                result.setDefaultLimit(theNumMaxResults);
                return result;
            }

            @Override
            protected Searchable createSearchable(SearchIndexConnection theSearchIndexConnection, double theThreshold) {
                DocumentSearchable result = new DocumentSearchable(theSearchIndexConnection);
                // setThreshold ignores NO_MINIMUM_THRESHOLD (-1.0), so passing that value leaves
                // results unfiltered by score.
                result.setThreshold(theThreshold);
                return result;
            }

            @Override
            protected Searchable createSearchable(SearchIndexConnection theSearchIndexConnection, int theNumMaxResults, double theThreshold) {
                DocumentSearchable result = new DocumentSearchable(theSearchIndexConnection);
                // With both set, the searchable stops at the first hit scoring below the threshold
                // and returns no more than the limit.
                result.setDefaultLimit(theNumMaxResults);
                result.setThreshold(theThreshold);
                return result;
            }
        };
    }
}
