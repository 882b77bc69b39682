/*
 * Builds a ConnectableSearchIndex for a database only when its metadata marks it searchable, and
 * otherwise returns an absent Optional. The starting state comes from the persisted search index
 * state in the metadata. The state is forced to DIRTY whenever the search index is built with no
 * home directory or in a newly made "waldo" subdirectory. Because ConnectableSearchIndex skips
 * reindexing only when the state is CLEAN, a DIRTY state makes initialize reindex or schedule a
 * reindex. Restore goes through the same path.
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
 * <p>Factory for {@link ConnectableSearchIndex}s over an {@link Index}.</p>
 *
 */
@Singleton
public final class ConnectableSearchIndexFactory implements ConnectableFactory<ConnectableSearchIndex> {

	/**
	 * Supplies both the search index factory and the indexing strategy that is handed to each
	 * created ConnectableSearchIndex.
	 */
	private final SearchSupport mSearchSupport;
	/**
	 * Queried once per created index, so each ConnectableSearchIndex keeps the scheduler returned
	 * at creation time.
	 */
	private final Provider<Scheduler> mSchedulerProvider;

	/**
	 * Creates a new instance
	 *
	 * @param theSearchSupport a {@link SearchSupport} instance
	 * @param theSchedulerProvider a provider of the {@link Scheduler} used for re-index jobs
	 */
	@Inject
	public ConnectableSearchIndexFactory(final SearchSupport theSearchSupport,
	                                     final Provider<Scheduler> theSchedulerProvider) {
		mSearchSupport = theSearchSupport;
		mSchedulerProvider = theSchedulerProvider;
	}

	@Override
	public Optional<ConnectableSearchIndex> create(final ConnectableMetadata theMetadata, final Index theIndex)
			throws IOException, SearchException, IndexingException {
		Preconditions.checkNotNull(theIndex, "Must provide an RDF index");

		final Metadata aMeta = theMetadata.get();
		final String aName = aMeta.get(DatabaseOptions.NAME);

		if (DatabaseOptions.isSearchable(aMeta)) {
			final Index aIndex = theIndex;

			// Seeds the state from the value persisted in the metadata; the branches below may
			// override it with DIRTY.
			SearchIndexState aState = new SearchIndexState(aMeta.get(SearchOptions.SEARCH_INDEX_STATE));
			final SearchIndex aSearchIndex;

			// TODO - verify the state of the search index when it exists.
			try {
				File aLocation = aIndex.getOptions().get(IndexOptions.HOME);

				// With no home directory, the search index comes from the factory's no-argument
				// create, and the state is set to DIRTY so its content gets rebuilt.
				if (aLocation == null) {
					aState.set(SearchIndexValidState.DIRTY);
					aSearchIndex = mSearchSupport.getIndexFactory().create();
				}
				else {
					// mkdir creates only the home directory itself, not missing parents; if that
					// fails, an IOException is thrown before anything is built.
					if (!aLocation.exists() && !aLocation.mkdir()) {
						throw new IOException("Could not create directory for waldo search index");
					}
					final File aWaldoFile = new File(aLocation, "waldo"); // TODO get rid of hard coding...

					// A missing waldo directory means nothing has been indexed there yet, so after
					// creating it the state becomes DIRTY regardless of what was persisted.
					if (!aWaldoFile.exists()) {
						if (!aWaldoFile.mkdir()) {
							throw new IOException("Could not create directory for waldo search index");
						}
						aState.set(SearchIndexValidState.DIRTY);
					}

					aSearchIndex = mSearchSupport.getIndexFactory().create(aWaldoFile, aIndex, mSearchSupport.getIndexingStrategy());
				}
			} catch (SearchException e) {
				throw new SearchException("There was an error while creating the search index, full-text search will be disabled.", e);
			} catch (IndexingException e) {
				throw new IndexingException(String.format("%s specified as a searchable index, but the Waldo index format is out of date and migration failed.  Search currently disabled.", aName), e);
			}

			// Opens a fresh connection to the RDF index on every call; ConnectableSearchIndex
			// closes each one after its reindex pass.
			final ThrowingSupplier<IndexConnection, IndexException> aConnSupplier = new ThrowingSupplier<IndexConnection, IndexException>() {
				@Override
				public IndexConnection get() throws IndexException {
					return theIndex.openConnection();
				}
			};

			return Optional.of(new ConnectableSearchIndex(aSearchIndex,
					                                              aState,
			                                              mSearchSupport.getIndexingStrategy(),
			                                              theMetadata,
			                                              aConnSupplier,
			                                              mSchedulerProvider.get()));
		}

		return Optional.absent();
	}

	@Override
	public Optional<ConnectableSearchIndex> restore(final ConnectableMetadata theMetadata, final Index theIndex,
	                                                final Backup theBackup, final PrintStream theStream)
	                                                throws Exception {
		// Builds the index exactly as create does, so the state again comes from the metadata plus
		// the waldo-directory check.
		return create(theMetadata, theIndex);
	}
}
