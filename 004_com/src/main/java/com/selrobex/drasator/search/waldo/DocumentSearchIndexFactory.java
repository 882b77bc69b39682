/*
 * Builds and reopens DocumentSearchIndex instances, either in a RAMDirectory or in a file-system
 * directory. Each index gets a limit from the provider at that moment and the shared analyzer
 * factory. It also gets default-limit and leading-wildcard options read from configuration,
 * combined with the caller's options. On-disk creation records the index version in metadata.
 * open() accepts an index only if both that version and the Lucene format found in its segments
 * file are new enough.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.search.AnalyzerFactory;
import com.selrobex.drasator.search.ObsoleteIndexException;
import com.selrobex.drasator.search.SearchException;
import com.selrobex.drasator.search.SearchIndex;
import com.selrobex.drasator.search.SearchIndexFactory;
import com.selrobex.drasator.search.SearchIndexMetadata;
import com.selrobex.drasator.search.SearchIndexOptions;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Singleton;

import org.apache.lucene.index.IndexFormatTooOldException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * <p>Default factory for SearchIndex objects, either in memory or on disk.</p>
 */
@Singleton
final class DocumentSearchIndexFactory implements SearchIndexFactory {

	/**
	 * The lucene version which corresponds to this index factory: the build's Lucene (6.6) writes the segments format 6,
	 * which {@link LuceneIndexInfo#getIndexVersion} reads as 5.3.0.
	 */
	private static final Version LUCENE_VERSION = Version.fromBits(5, 3, 0);

	private final Provider<SearchLimit> mLimit;

	private final AnalyzerFactory mAnalyzerFactory;
	
	// to determine index options
	private final DrasatorConfiguration mConfig;

	@Inject
	public DocumentSearchIndexFactory(final Provider<SearchLimit> theLimit,
									  final AnalyzerFactory theFactory,
									  final DrasatorConfiguration theConfig) {
		mLimit = theLimit;
		mAnalyzerFactory = theFactory;
		mConfig = theConfig;
	}
	
	/**
	 * Read from configuration on each call, so every new or reopened index gets the current
	 * values.
	 */
	private Options options() {
		return Options.of(SearchIndexOptions.DEFAULT_LIMIT, mConfig.get(SearchIndexOptions.DEFAULT_LIMIT),
				          SearchIndexOptions.LEADING_WILDCARD_SEARCH_ENABLED, mConfig.get(SearchIndexOptions.LEADING_WILDCARD_SEARCH_ENABLED));
	}

	@Override
	public SearchIndex create(final Options theOptions) throws SearchException {
		try {
			// In-memory indexes get no metadata file and no version check.
			return DocumentSearchIndex.create(new RAMDirectory(), 
											  mLimit.get(), 
											  mAnalyzerFactory, 
											  Options.combine(options(), theOptions));
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
	}

	@Override
	public SearchIndex create(final Path theDir, final Options theOptions) throws SearchException, ObsoleteIndexException, IOException {
		try {
			Files.createDirectories(theDir);
			// The MMAP option only permits memory mapping; openDir still falls back to another
			// directory type when the platform cannot unmap.
			final Directory aDir = LuceneUtils.openDir(theDir, theOptions.is(SearchIndexOptions.MMAP));
			final SearchIndex aIndex = DocumentSearchIndex.create(aDir, 
																  mLimit.get(), 
																  mAnalyzerFactory, 
																  Options.combine(options(), theOptions));
			// Written after the index exists, with Waldo's current version 3, which is exactly the
			// minimum open() accepts.
			SearchIndexMetadata.write(theDir.toFile(), Metadata.of(SearchIndexMetadata.VERSION, Waldo.WALDO_INDEX_VERSION));
			return aIndex;
		}
		catch (IOException e) {
			throw new SearchException(e);
		}
	}

	@Override
	public SearchIndex open(final Path theDir, final Options theOptions) throws SearchException {
		Metadata aMetadata;
		SearchIndex aSearchIndex;
		Version aVersion;

		try {
			aMetadata = SearchIndexMetadata.read(theDir.toFile());
			final Directory aDir = LuceneUtils.openDir(theDir, theOptions.is(SearchIndexOptions.MMAP));
			aSearchIndex = DocumentSearchIndex.open(aDir, 
													mLimit.get(), 
													mAnalyzerFactory, 
													Options.combine(options(), theOptions));

			aVersion = LuceneIndexInfo.getIndexVersion(aDir);
		}
		catch (IndexFormatTooOldException e) {
			// Lucene's too-old error becomes the migration signal; every other failure, including
			// reading the metadata, becomes SearchException.
			throw new ObsoleteIndexException("The search index uses an obsolete format and requires migration");
		}
		catch (Exception e) {
			throw new SearchException(e);
		}

		// Example: segments format 6 maps to 5.3.0 and passes when the metadata version is 3. A
		// null version from an unrecognised segments file fails, and so does metadata version 2.
		if (aVersion != null && aVersion.onOrAfter(LUCENE_VERSION) && (int) aMetadata.get(SearchIndexMetadata.VERSION) >= 3) {
			return aSearchIndex;
		}

		// releases the searcher manager, the writer manager and the directory
		aSearchIndex.close();

		// Thrown only after the opened index is closed, so the rejected directory is not left
		// held.
		throw new ObsoleteIndexException("The search index uses an obsolete format and requires migration");
	}
}
