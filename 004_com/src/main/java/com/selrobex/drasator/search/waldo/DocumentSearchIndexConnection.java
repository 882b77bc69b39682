/*
 * Gives one caller transactional writes and pooled searches over a Lucene index. Writes go through
 * an IndexWriter taken from the writer manager on the first write after begin(). It is held in
 * mIndexWriter and handed back when commit() or rollback() ends the transaction, and prepare() may
 * come between. Each search acquires a searcher from the SearcherManager and releases it in
 * finally, so it sees only what the last commit and refresh made visible. The index-size limit is
 * checked when the connection opens and before each commit.
 */
package com.selrobex.drasator.search.waldo;

import com.carrotsearch.hppc.procedures.IntProcedure;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.search.AnalyzerFactory;
import com.selrobex.drasator.search.InternalSearchResult;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.Searchable;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A {@link SearchIndexConnection} implementation.
 * </p>
 */
final class DocumentSearchIndexConnection implements SearchIndexConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentSearchIndexConnection.class);

	/**
	 * Manages acquiring and releasing the index writer.
	 */
	private IndexWriterManager mWriterManager;

	/**
	 * The searcher manager used to service searches
	 */
    private SearcherManager mSearcherManager;

	/**
	 * Null until acquired within a transaction; otherwise the current IndexWriter instance
	 */
	private IndexWriter mIndexWriter;

	/**
	 * Limits on the number of docs in the index and in query results
	 */
	private final SearchLimit mLimit;

	private final AnalyzerFactory mAnalyzerFactory;

	private final Options mOptions;

	/**
	 * Set only by begin(); cleared by commit(), rollback() and releaseIndexWriter(), and required
	 * by every write method.
	 */
	private boolean mInTransaction;

	/**
	 * Create a new connection.
	 *
	 * @param theWriterManager  manages the Lucene writer for the index
	 * @param theSearcherManager a manager for threadsafe searching
	 * @param theLimit          the limits on docs in the index and in query results
     * @param theOptions        the default options for searchables created by this connection
	 * @throws com.selrobex.drasator.search.SearchException if there is problem with the index reader
	 */
    DocumentSearchIndexConnection(final IndexWriterManager theWriterManager, final SearcherManager theSearcherManager,
            final SearchLimit theLimit, final AnalyzerFactory theAnalyzerFactory, final Options theOptions) throws SearchException {
		mWriterManager = theWriterManager;
		mSearcherManager = theSearcherManager;
		mLimit = theLimit;
		mAnalyzerFactory = theAnalyzerFactory;
		mOptions = theOptions;
		mInTransaction = false;
        try {
            // An index that already holds the limit fails to open with IllegalStateException,
            // which passes through unwrapped; only the IOException from counting becomes
            // SearchException.
            assertSearchIndexLimit(numDocs());
        }
        catch (IOException e) {
            throw new SearchException(e);
        }
	}

	@Override
	public void addDocuments(final Iterable<Document> theDocuments) throws IOException {
		// Each write checks for a transaction, so a write without begin() throws
		// IllegalStateException. The first write after begin() acquires the writer and later ones
		// reuse it.
		acquireIndexWriter().addDocuments(theDocuments);
	}

	@Override
	public void addDocument(final Document theDocument) throws IOException {
		acquireIndexWriter().addDocument(theDocument);
	}

	@Override
	public void deleteAll() throws IOException {
		acquireIndexWriter().deleteAll();
	}

	@Override
	public void deleteDocuments(final Term... theTerms) throws IOException {
		acquireIndexWriter().deleteDocuments(theTerms);
	}

	@Override
	public void updateDocument(final Term theTerm, final Document theDocument) throws IOException {
		acquireIndexWriter().updateDocument(theTerm, theDocument);
	}

	@Override
	public void begin() throws SearchException {
		assertNotInTx();
		mInTransaction = true;
	}
	@Override
	public void commit() throws SearchException {
		LOGGER.debug("Committing changes to search index");
		assertInTx();
		try {
			// A transaction with no writes never took a writer, so commit only ends it; the
			// finally block still clears the flag.
			if (mIndexWriter == null) {
				return;
			}

			// Counts the writer's docs, including ones not yet flushed, before committing. If the
			// limit is reached, the exception skips the commit and the finally block rolls the
			// writer back, discarding the whole transaction.
			assertSearchIndexLimit(mIndexWriter.numDocs());
			mIndexWriter.commit();
			// Releasing nulls mIndexWriter, so on success the finally block skips its rollback;
			// that rollback runs only when the limit check or the commit threw first.
			releaseIndexWriter();
			// Reopens the shared searcher so later searches see the committed documents.
			mSearcherManager.maybeRefresh();
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
		finally {
			if (mIndexWriter != null) {
				try {
					mIndexWriter.rollback();
				}
				catch (IOException e) {
					LOGGER.warn("Failed to roll back search index writer", e);
				}
				finally {
					releaseIndexWriter();
				}
			}
			mInTransaction = false;
		}
	}

	@Override
	public void prepare() throws SearchException {
		LOGGER.debug("Preparing commit to search index");
		assertInTx();
		// This is only the first phase of a two-phase commit: the transaction stays open, and
		// commit() or rollback() must follow. Without writes there is nothing to prepare.
		if (mIndexWriter == null) {
			return;
		}
		try {
			mIndexWriter.prepareCommit();
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
	}

	@Override
	public void rollback() throws SearchException {
		LOGGER.debug("Rolling back changes to search index");
		assertInTx();
		try {
			if (mIndexWriter == null) {
				return;
			}
			mIndexWriter.rollback();
			releaseIndexWriter();
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
		finally {
			mInTransaction = false;
		}
	}

	public List<InternalSearchResult> search(final Query theQuery, final int theOffset, final int theCount,
											 final double theThreshold, final Sort theSort) throws IOException {
		final IndexSearcher searcher = mSearcherManager.acquire();
		try {

			// Asks Lucene for offset + count hits, capped by the query limit; the long sum keeps
			// count = Integer.MAX_VALUE from overflowing. Example: offset 20, count 10, limit 100
			// gives 30; offset 5, count Integer.MAX_VALUE, limit 100 gives 100.
			final int aNumResults = (int) Math.min((long) theOffset + theCount, mLimit.getQueryLimit());
            // With a sort, scores are still computed (the first flag) so the threshold test below
            // works, but the max score is not; without a sort, hits come by descending score.
            TopDocs hits = (theSort != null)
                    ? searcher.search(theQuery, aNumResults, theSort, true, false)
                    : searcher.search(theQuery, aNumResults);
            final List<InternalSearchResult> aResults = new ArrayList<>(hits.totalHits);

			int aIndex = -1; //hit index to check if it is in the window [offset, offset + count)
            for (ScoreDoc aScoreDoc : hits.scoreDocs) {
				if (++aIndex < theOffset) {
					continue;
				}

				if (aResults.size() > theCount) {
					return aResults;
				}

				// A threshold of zero or below, such as DocumentSearchable's -1 default, keeps
				// every hit; otherwise hits scoring under it are dropped, after the offset has
				// already been counted over them.
				if (theThreshold > 0D && aScoreDoc.score < theThreshold) {
					continue;
				}

				Document aDoc = searcher.doc(aScoreDoc.doc);
				if (aDoc != null) {
					aResults.add(new InternalSearchResult(LuceneUtils.id(aDoc), aScoreDoc.score));
				}
			}

			return aResults;
		}
		finally {
			mSearcherManager.release(searcher);
		}
	}

	public List<InternalSearchResult> search(final Query theQuery) throws IOException {
		final IndexSearcher searcher = mSearcherManager.acquire();
		try {
			final AllDocsCollector collector = new AllDocsCollector(mLimit.getQueryLimit());
			searcher.search(theQuery, collector);
			final List<InternalSearchResult> aResults = new ArrayList<>(collector.size());
            // IntProcedure cannot throw checked exceptions, so a stored-field read failure leaves
            // as RuntimeException. Results carry score 0.0; DocumentSearchable takes this path
            // only when no scoring is required.
            collector.getDocs().forEach(new IntProcedure() {
                @Override
                public void apply(final int theDocID) {
                    try {
                        final Document aDoc = searcher.doc(theDocID);
                        if (aDoc != null) {
                            aResults.add(new InternalSearchResult(LuceneUtils.id(aDoc), 0.0));
                        }
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
			return aResults;
		}
		finally {
			mSearcherManager.release(searcher);
		}
	}

	@Override
	public int numDocs(Query theQuery) throws IOException {
		IndexSearcher searcher = mSearcherManager.acquire();
		try {
			// Counts all matches, without the query limit.
			return searcher.count(theQuery);
		}
		finally {
			mSearcherManager.release(searcher);
		}
	}

	@Override
	public int numDocs() throws IOException {
		IndexSearcher searcher = this.mSearcherManager.acquire();
		try {
			// Counts live documents in the last refreshed searcher; writes that are not yet
			// committed and refreshed are not included.
			return searcher.getIndexReader().numDocs();
		}
		finally {
			mSearcherManager.release(searcher);
		}
	}

	@Override
	public void close() throws SearchException {
		releaseIndexWriter();
	}

	private void releaseIndexWriter() {
		try {
			if (mIndexWriter != null) {
				mWriterManager.release(mIndexWriter);
			}
		}
		finally {
			// Cleared in finally, so a failing release still leaves the connection out of its
			// transaction and ready to acquire a fresh writer.
			mIndexWriter = null;
			mInTransaction = false;
		}
	}

	private void assertNotInTx() throws IllegalStateException {
		Preconditions.checkState(!mInTransaction,
								 "You cannot be in a transaction in order to complete this operation.");
	}

	private void assertInTx() throws IllegalStateException {
		Preconditions.checkState(mInTransaction,
								 "You *must* be in a transaction to complete this operation.");
	}

	/**
	 * An interruption while the manager hands out a writer is rethrown unchecked, since the write
	 * methods declare only IOException.
	 */
	private IndexWriter acquireIndexWriter() throws RuntimeException {
		assertInTx();
		try {
			if (mIndexWriter == null) {
				mIndexWriter = mWriterManager.acquire();
			}
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return mIndexWriter;
	}

	/**
	 * The >= test allows at most limit - 1 documents. With an index limit of 1000, 999 passes and
	 * 1000 throws IllegalStateException, whose cause is the license exception.
	 */
	private void assertSearchIndexLimit(final int theNumDocs) {
		if (theNumDocs >= mLimit.getIndexLimit()) {
			throw new IllegalStateException(new DrasatorLicenseException("Search index exceeds the limit allowed by the license: " + mLimit.getIndexLimit()));
		}
	}

    /**
     * Makes the analyzers this connection's searchables parse query text with
     */
    public AnalyzerFactory getAnalyzerFactory() {
        return mAnalyzerFactory;
    }

    @Override
    public Searchable searchable(Options theOptions) {
        // Each call builds a new searchable with a fresh analyzer from the factory. It gets the
        // caller's options combined with this connection's defaults.
        return new DocumentSearchable(this,
                Options.combine(theOptions, mOptions),
                mAnalyzerFactory.get());
    }
}
