/*
 * Builds the search-index connectable for a database, or returns none when the database is not
 * searchable. It tries to open an existing index in a "waldo" directory under the RDF index
 * location. If opening fails, the directory contents are deleted, except when the format is
 * obsolete and automatic upgrade is off, in which case it throws. When no usable index is found,
 * it creates an empty one and marks the metadata dirty, so the connectable rebuilds it from the
 * RDF index on initialize. Restore takes the same path as create.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.common.base.Options;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.ObsoleteConnectableException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.search.IndexingException;
import com.selrobex.drasator.search.ObsoleteIndexException;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexFactory;
import com.selrobex.drasator.search.SearchIndexOptions;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A {@link ConnectableFactory} for {@link com.selrobex.drasator.search.db.ConnectableSearchIndex}s
 * </p>
 */
@Singleton
public final class ConnectableSearchIndexFactory implements ConnectableFactory<ConnectableSearchIndex> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableSearchIndexFactory.class);
	private final SearchIndexFactory mSearchIndexFactory;
	private final DrasatorConfiguration mConfiguration;
	private final Provider<Kernel> mKernel;

	@Inject
	public ConnectableSearchIndexFactory(final SearchIndexFactory theIndexFactory, final DrasatorConfiguration theConfig, final Provider<Kernel> theKernel) {
		mSearchIndexFactory = theIndexFactory;
		mConfiguration = theConfig;
		mKernel = theKernel;
	}

	/**
	 * These options are used to open or create the index itself. They differ from the
	 * per-connection options, which carry a name and datatypes and no mmap flag.
	 */
	private static Options getOptions(final Metadata theMeta) {
		Options aOpts = Options.create();
		aOpts.set(SearchIndexOptions.DEFAULT_LIMIT, theMeta.get(SearchOptions.SEARCH_DEFAULT_LIMIT));
		aOpts.set(SearchIndexOptions.LEADING_WILDCARD_SEARCH_ENABLED, theMeta.get(SearchOptions.LEADING_WILDCARD_SEARCH_ENABLED));
		aOpts.set(SearchIndexOptions.MMAP, theMeta.get(DatabaseOptions.LUCENE_MMAP));
		return aOpts;
	}

	@Override
	public Optional<ConnectableSearchIndex> create(final ConnectableMetadata theMetadata,
			final Index theIndex) throws IOException, SearchException,
			IndexingException {
		Preconditions.checkNotNull(theIndex, "Must provide an RDF index");
		Metadata aMeta = theMetadata.get();
		// Databases that are not searchable get no search index at all; an index built before misses their changes
		// from now on, so it is rebuilt when search is enabled again.
		if (!aMeta.is(SearchOptions.SEARCHABLE)) {
			// The flag is written only when it is not already set, which avoids a needless
			// metadata update.
			if (!aMeta.get(SearchOptions.SEARCH_INDEX_DIRTY)) {
				theMetadata.set(SearchOptions.SEARCH_INDEX_DIRTY, true);
			}
			return Optional.empty();
		}

		Options aOpts = getOptions(aMeta);

		boolean isAutoUpgrade = mConfiguration.get(DrasatorConfiguration.AUTO_UPGRADE);
		String aName = aMeta.get(DatabaseOptions.NAME);

		SearchIndex aSearchIndex = null;
		Path aLocation = theIndex.getLocation();
		Preconditions.checkNotNull(aLocation, "Index location cannot be null");
		// The search index always sits in a "waldo" subdirectory next to the RDF index data.
		Path aWaldoDir = aLocation.resolve("waldo");
		if (Files.exists(aWaldoDir)) {
			try {
				aSearchIndex = mSearchIndexFactory.open(aWaldoDir, aOpts);
			}
			catch (Exception e) {
				// An obsolete format with upgrade disabled throws here and leaves the files
				// untouched. An obsolete format with upgrade enabled, or any other failure, logs a
				// warning, deletes the directory contents and falls through with no index.
				if (e instanceof ObsoleteIndexException) {
					if (!isAutoUpgrade) {
						throw new ObsoleteConnectableException(
							"The search index " + aName + " uses an obsolete format and requires migration, but AUTO_UPGRADE is disabled.");
					}
					LOGGER.warn("The search index for " + aName + " an obsolete format, automatically migrating to the latest version.");
				} else {
					LOGGER.warn("The search index for " + aName + " is corrupted, it will be automatically rebuilt.", e);
				}

				// Dispose of the unusable index
				Files2.deleteDirectoryContents(aWaldoDir);
			}
		}

		// This branch runs when the directory is missing or opening it failed. For a new database
		// with no "waldo" directory, an empty index is created and the flag set to true. The
		// connectable reads that true in its constructor and rebuilds on initialize.
		if (aSearchIndex == null) {
			// We didn't find a usable index, so we need to rebuild
			theMetadata.set(SearchOptions.SEARCH_INDEX_DIRTY, true);
			aSearchIndex = mSearchIndexFactory.create(aWaldoDir, aOpts);
		}

		return Optional.<ConnectableSearchIndex>of(new ConnectableSearchIndex(aSearchIndex, theMetadata, theIndex, mKernel.get().getProcessManager()));
	}

	@Override
	public Optional<ConnectableSearchIndex> restore(final ConnectableMetadata theMetadata,
													final Index theIndex,
													final Backup theBackup,
													final PrintStream theStream) throws Exception {
		// The backup and the stream are not used. The search index comes from the same
		// open-or-create logic as create.
		return create(theMetadata, theIndex);
	}
}
