/*
 * Presents a search index as a database connectable and keeps it in step with an RDF index through
 * a persisted dirty flag that forces a full rebuild. The constructor reads the database name and
 * indexing options from the connectable metadata and builds one indexer, which is shared by
 * rebuilds and by incremental updates. initialize must run before openConnection or optimize, and
 * it rebuilds the index if the flag is set. openConnection passes this object to every connection
 * it builds, and indexChanges applies a batch of transaction changes through the shared indexer.
 * close writes the flag back to the metadata, so the next start knows whether a rebuild is needed.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableException;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.search.Indexer;
import com.selrobex.drasator.search.IndexingException;
import com.selrobex.drasator.search.IndexingUtils;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexConnection;
import com.selrobex.drasator.search.SearchIndexOptions;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.search.waldo.DefaultIndexer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A search index for a database.
 * </p>
 */
final class ConnectableSearchIndex implements Connectable, Optimizable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchIndex.class);
	/**
	 * True when the search index may not match the RDF index. It starts from the persisted flag
	 * and is cleared only after a full reindex succeeds.
	 */
	private final AtomicBoolean mDirty;
	private final Indexer mIndexer;
	private final SearchIndex mSearchIndex;
	private final ConnectableMetadata mOptions;
	private final Index mIndex;
	private final String mName;
	private boolean mInitialized = false;
	private boolean mClosed = false;

	public ConnectableSearchIndex(final SearchIndex theSearchIndex, final ConnectableMetadata theOptions,
			final Index theIndex, final KernelProcessManager theProcessManager) {
		super();
		// The database metadata must carry a name. Without one, construction fails here with a
		// NullPointerException.
		mName = Preconditions.checkNotNull(theOptions.get().get((MetaProperty<String>) DatabaseOptions.NAME));
		mSearchIndex = theSearchIndex;
		mOptions = theOptions;
		// A null progress monitor makes the indexer log its progress.
		mIndexer = new DefaultIndexer(mOptions.get(SearchOptions.INDEX_DATATYPES), mOptions.get(SearchOptions.INDEX_PROPERTIES_EXCLUDED),
				mOptions.get(SearchOptions.INDEX_PROPERTIES_INCLUDED), mOptions.get(SearchOptions.REINDEX_CACHE_SIZE),
				mOptions.get(SearchOptions.SEARCH_CONTEXTS_FILTER), mOptions.get(SearchOptions.SEARCH_CONTEXTS_EXCLUDED),
				mOptions.get(SearchOptions.INDEX_COMPUTE_NORM), null, theProcessManager, mName);
		mIndex = theIndex;
		// The dirty state read here decides whether the first initialize rebuilds the index.
		mDirty = new AtomicBoolean(theOptions.get(SearchOptions.SEARCH_INDEX_DIRTY));

	}

	@Override
	public void initialize() throws ConnectableException {
		Preconditions.checkState(!mClosed, "Cannot initialize a closed search index");
		try {
			// A second call does nothing. If the reindex throws, mInitialized stays false, so a
			// later call tries again, and every failure is wrapped in ConnectableException.
			if (!mInitialized) {
				reindexIfDirty();
				mInitialized = true;
			}
		} catch (Exception e) {
			throw new ConnectableException(e);
		}
	}

	@Override
	public void optimize(final Metadata theOptions) throws Exception {
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");
		Preconditions.checkState(mInitialized, "Must be initialized");
		// With OPTIMIZE set, a rebuild is forced even on a clean index. Otherwise the index is
		// rebuilt only when it is already dirty.
		if (theOptions.is(SearchOptions.OPTIMIZE)) {
			markDirty();
		}
		reindexIfDirty();
	}

	@Override
	public void close() {
		if (!mClosed) {
			mClosed = true;
			// The search index is closed first and the flag saved after. A save failure is only
			// logged, so the stored flag may be stale on the next start.
			mSearchIndex.close();
			try {
				mOptions.set(SearchOptions.SEARCH_INDEX_DIRTY, mDirty.get());
			} catch (DrasatorException e) {
				LOGGER.warn("Search index state for {} was not persisted into system catalog.  Run optimize on " + "the database to update the state.", mName);
			}
		}
	}

	@Override
	public ConnectableSearchConnection openConnection(final ConnectionContext theConnectionParams) throws ConnectableException {
		Preconditions.checkState(mInitialized, "Search index must be initialized");
		Preconditions.checkState(!mClosed, "Cannot use a closed search index");
		// The connection context must supply an RDF index connection, which incremental indexing
		// uses for its reader.
		IndexConnection aConn = theConnectionParams.require(IndexConnection.class);
		try {
			SearchIndexConnection sConn = mSearchIndex.openConnection();
			Metadata aDbOptions = getOptions();
			Options aSearchOpts = Options.create();
			// Per-connection options come from the context name and from database options read
			// now, so option changes apply to connections opened later.
			aSearchOpts.set(SearchIndexOptions.NAME, theConnectionParams.require("name", String.class));
			aSearchOpts.set(SearchIndexOptions.DEFAULT_LIMIT, aDbOptions.get(SearchOptions.SEARCH_DEFAULT_LIMIT));
			aSearchOpts.set(SearchIndexOptions.LEADING_WILDCARD_SEARCH_ENABLED, aDbOptions.get(SearchOptions.LEADING_WILDCARD_SEARCH_ENABLED));
			aSearchOpts.set(SearchIndexOptions.INDEX_DATATYPES, aDbOptions.get(SearchOptions.INDEX_DATATYPES));
			return new ConnectableSearchConnectionImpl(this, sConn, aSearchOpts, aConn);
		} catch (SearchException e) {
			throw new ConnectableException(e);
		}
	}

	Metadata getOptions() {
		return mOptions.get();
	}

	boolean isDirty() {
		return mDirty.get();
	}

	void markDirty() {
		setDirty(true);
	}

	private synchronized void setDirty(final boolean theDirty) {
		// The compare-and-set goes ahead only when the value actually changes. For example, with
		// the flag false, setDirty(true) flips it and saves true, while a second setDirty(true)
		// fails the compare and writes nothing.
		if (mDirty.compareAndSet(!theDirty, theDirty)) {
			synchronized (mDirty) {
				try {
					mDirty.set(theDirty);
					// If saving fails, only a warning is logged, and the in-memory flag keeps its
					// new value.
					mOptions.set(SearchOptions.SEARCH_INDEX_DIRTY, theDirty);
				} catch (DrasatorException e) { // NOPMD
					// We tried, no space for more error handling
					LOGGER.warn("Failed to update search index state", e);
				}
			}
		}
	}

	/**
	 * This method and setDirty both lock this object. A markDirty from another thread therefore
	 * waits for a running rebuild to finish, so the rebuild's final setDirty(false) cannot wipe
	 * out a newer dirty mark.
	 */
	synchronized void reindexIfDirty() throws SearchException, IndexingException, IndexException {
		if (!isDirty()) {
			return;
		}

		IndexingUtils.indexAll(mSearchIndex, mIndex, mIndexer);
		// The flag is cleared only after indexAll returns. If indexAll throws, the index stays
		// dirty and is rebuilt on the next try.
		setDirty(false);
	}

	void indexChanges(final IndexConnection theIdxConn, final SearchIndexConnection theSearchConn,
			final Iterable<Change<IndexChange, StatementSource>> theData) throws IOException, IndexingException {
		IndexReader aReader = null;
		try {
			// One reader serves the whole batch and is closed in the finally block, even when
			// indexing fails partway through.
			aReader = theIdxConn.getReader();
			for (Change<IndexChange, StatementSource> aChange : theData) {
				IndexChange aType = aChange.getChangeType();
				switch (aType) {
				case Add:
					// Add needs only the reader's mappings, while Remove and ClearContext both
					// pass the full reader to remove. ClearAll empties the search connection, and
					// any other change type is skipped.
					mIndexer.add(theSearchConn, aReader.getMappings(), aChange.getChange(), Liveness.dummy());
					break;
				case Remove:
					mIndexer.remove(theSearchConn, aReader, aChange.getChange(), Liveness.dummy());
					break;
				case ClearContext:
					mIndexer.remove(theSearchConn, aReader, aChange.getChange(), Liveness.dummy());
					break;
				case ClearAll:
					theSearchConn.deleteAll();
					break;
				default:
					break;
				}
			}
		} finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

}
