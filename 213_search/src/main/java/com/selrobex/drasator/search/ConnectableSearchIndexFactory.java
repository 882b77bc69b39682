/*
 * Builds a ConnectableSearchIndex for a database, but only when its metadata marks it searchable;
 * otherwise it returns absent. The search index state is first loaded from the persisted metadata
 * and then forced to DIRTY when no prior index contents can exist. A DIRTY state makes
 * ConnectableSearchIndex reindex (or schedule reindexing) during initialization. The search index
 * lives in a "waldo" subdirectory of the RDF index's home directory. It is handed a supplier that
 * opens RDF connections and a scheduler taken from the injected provider.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.base.ThrowingSupplier;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.quartz.Scheduler;

/**
 * <p>A factory for creating Waldo and connecting it to the Pellet Server core.</p>
 *
 */
@Singleton
public final class ConnectableSearchIndexFactory implements ConnectableFactory<ConnectableSearchIndex> {

	/**
	 * Provides the search index factory and the indexing strategy
	 */
	private final SearchSupport mSearchSupport;

	/**
	 * The scheduler provider
	 */
	private final Provider<Scheduler> mSchedulerProvider;

	/**
	 * <p>Create a new {@link com.selrobex.drasator.search.ConnectableSearchIndexFactory}</p>
	 *
	 * @param theSearchSupport  the {@code SearchSupport} instance
	 * @param theSchedulerProvider    a provider for a scheduler
	 */
	@Inject
	public ConnectableSearchIndexFactory(final SearchSupport theSearchSupport,
	                                     final Provider<Scheduler> theSchedulerProvider) {
		mSearchSupport = theSearchSupport;
		mSchedulerProvider = theSchedulerProvider;
	}


	/**
	 * @see ConnectableFactory#create(ConnectableMetadata, com.selrobex.drasator.index.Index)
	 */
	@Override
	public Optional<ConnectableSearchIndex> create(final ConnectableMetadata theMetadata,
	                                               final Index theIndex) throws IOException, SearchException, IndexingException {
		Preconditions.checkNotNull(theIndex, "Must provide an RDF index");

		Metadata aMeta = theMetadata.get();

		// The name is read before the searchable check but is used only in the IndexingException
		// message below.
		final String aName = aMeta.get(DatabaseOptions.NAME);
		if (!DatabaseOptions.isSearchable(aMeta)) {
			return Optional.absent();
		}

		final Index aIndex = theIndex;
		// Starts from the persisted state; the branches below may overwrite it with DIRTY, but
		// never with CLEAN.
		final SearchIndexState aState = new SearchIndexState(aMeta.get(SearchOptions.SEARCH_INDEX_STATE));

		final SearchIndex aSearchIndex;

		try {
			File aLocation = (File) aIndex.getOptions().get(IndexOptions.HOME);

			if(aLocation == null) {
				// With no home directory, the index comes from the no-argument create and is
				// always marked DIRTY, so initialization rebuilds it instead of trusting the
				// persisted state.
				aState.set(SearchIndexValidState.DIRTY);
				aSearchIndex = mSearchSupport.getIndexFactory().create();
			} else {

				// mkdir creates only the last path level, so a home whose parent is also missing
				// fails here with an IOException.
				if (!aLocation.exists() && !aLocation.mkdir()) {
					throw new IOException("Could not create directory for waldo search index");
				}
				final File aWaldoFile = new File(aLocation, "waldo");

				// A freshly created waldo directory holds no documents, so the persisted state is
				// overridden to DIRTY; an existing directory keeps the persisted state.
				if (!aWaldoFile.exists()) {
					if (!aWaldoFile.mkdir()) {
						throw new IOException("Could not create directory for waldo search index");
					}
					aState.set(SearchIndexValidState.DIRTY);
				}

				aSearchIndex = mSearchSupport.getIndexFactory().create(aWaldoFile, aIndex, mSearchSupport.getIndexingStrategy());

			}
		} catch (SearchException e) {
			// Both catch blocks rethrow the same exception type with a user-facing message and the
			// original as cause.
			throw new SearchException("There was an error while creating the search index, full-text search will be disabled.", e);
		} catch (IndexingException e) {
			throw new IndexingException(String.format("%s specified as a searchable index, but the Waldo index format is out of date and migration failed.  Search currently disabled.", aName), e);
		}

		// Each get opens a new RDF connection; ConnectableSearchIndex closes every connection it
		// obtains after reindexing.
		ThrowingSupplier<IndexConnection, IndexException> aConnSupplier = new ThrowingSupplier<IndexConnection, IndexException>() {
			@Override
			public IndexConnection get() throws IndexException {
				return theIndex.openConnection();
			}
		};

		// The scheduler is fetched from the provider once per created index and shared with all
		// jobs that index schedules.
		return Optional.of(new ConnectableSearchIndex(aSearchIndex, aState, mSearchSupport.getIndexingStrategy(), theMetadata, aConnSupplier, mSchedulerProvider.get()));
	}

	/**
	 * @see com.selrobex.drasator.db.ConnectableFactory#restore(com.selrobex.drasator.db.ConnectableMetadata, com.selrobex.drasator.index.Index, com.selrobex.drasator.util.backup.Backup, java.io.PrintStream)
	 */
	@Override
	public Optional<ConnectableSearchIndex> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theStream) throws Exception {
		// The backup and stream are not used, so a restored index gets its state purely from the
		// metadata and the presence of the waldo directory.
		return create(theMetadata, theIndex);
	}
}
