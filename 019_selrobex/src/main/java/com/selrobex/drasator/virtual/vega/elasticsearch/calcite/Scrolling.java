package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Reads all hits of a search: a query with a limit (<code>size</code>) is one search request; a query without one
 * is read page by page through the scroll API, {@link ElasticsearchTransport#fetchSize} hits a page.
 */
public class Scrolling {

    /**
     * An iterator that holds server resources (a scroll context) until it is exhausted or closed.
     */
    public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {
    }

    private final ElasticsearchTransport transport;

    private final int fetchSize;

    public Scrolling(ElasticsearchTransport transport) {
        this.transport = transport;
        this.fetchSize = transport.fetchSize;
    }

    /**
     * The default <code>index.max_result_window</code>: a search can't page past this many hits with from/size.
     */
    static final long MAX_RESULT_WINDOW = 10_000;

    /**
     * Runs the query made by the converter. A slice beyond the result window, and hits the converter could not skip
     * on the server (an offset without a limit), are read through a scroll and sliced here.
     */
    public CloseableIterator<ElasticsearchJson.SearchHit> query(ObjectNode query, RelToEsQueryConverter converter) {
        final long aFrom = query.path("from").asLong(0);
        final long aSize = query.has("size") ? query.get("size").asLong() : -1;
        if (aSize >= 0 && aFrom + aSize <= MAX_RESULT_WINDOW) {
            final Iterator<ElasticsearchJson.SearchHit> aHits = transport.search(query, Collections.emptyMap()).hits().iterator();
            return new CloseableIterator<ElasticsearchJson.SearchHit>() {
                @Override
                public boolean hasNext() {
                    return aHits.hasNext();
                }

                @Override
                public ElasticsearchJson.SearchHit next() {
                    return aHits.next();
                }

                @Override
                public void close() {
                }
            };
        }

        final ObjectNode aQuery = query.deepCopy();
        aQuery.remove("from");
        aQuery.put("size", fetchSize);
        final ScrollIterator aIterator = new ScrollIterator(aQuery);
        final long aSkip = aFrom + converter.getClientOffset();
        for (long i = 0; i < aSkip && aIterator.hasNext(); i++) {
            aIterator.next();
        }
        // the limit counts from the first hit after the skipped ones
        aIterator.mRemaining = aSize;
        return aIterator;
    }

    private final class ScrollIterator implements CloseableIterator<ElasticsearchJson.SearchHit> {
        private final ObjectNode mQuery;
        private final Set<String> mScrollIds = new LinkedHashSet<>();
        private String mScrollId;
        private Iterator<ElasticsearchJson.SearchHit> mPage;
        private boolean mStarted;
        private boolean mDone;
        /**
         * Hits still to return; negative for all.
         */
        private long mRemaining = -1;

        ScrollIterator(ObjectNode theQuery) {
            mQuery = theQuery;
        }

        @Override
        public boolean hasNext() {
            if (mRemaining == 0) {
                if (!mDone) {
                    close();
                }
                return false;
            }
            while (!mDone && (mPage == null || !mPage.hasNext())) {
                final ElasticsearchJson.Result aResult = mStarted
                                                         ? transport.scroll(mScrollId)
                                                         : transport.search(mQuery, Collections.singletonMap("scroll", ElasticsearchTransport.SCROLL_KEEP_ALIVE));
                mStarted = true;
                if (aResult.scrollId() != null) {
                    mScrollId = aResult.scrollId();
                    mScrollIds.add(mScrollId);
                }
                mPage = aResult.hits().iterator();
                if (aResult.hits().isEmpty() || mScrollId == null) {
                    // last page read (or no scroll opened): free the context at once
                    close();
                }
            }
            return mPage != null && mPage.hasNext();
        }

        @Override
        public ElasticsearchJson.SearchHit next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            if (mRemaining > 0) {
                mRemaining--;
            }
            return mPage.next();
        }

        @Override
        public void close() {
            mDone = true;
            transport.closeScroll(mScrollIds);
            mScrollIds.clear();
        }
    }
}
