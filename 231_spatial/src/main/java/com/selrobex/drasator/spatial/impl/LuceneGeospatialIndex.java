/*
 * Holds one Lucene geospatial index: a directory, a geohash prefix-tree strategy over a spatial
 * context, and a writer manager and searcher manager that every connection from openConnection
 * borrows. The constructor first picks the spatial context and builds the strategy. It then makes
 * sure the directory holds a committed index, opens both managers and loads the index metadata,
 * and it must finish before any connection is opened. Index metadata is kept in memory and, for
 * file-system directories, written back into the index directory on each change. close shuts the
 * managers and the directory together.
 */
package com.selrobex.drasator.spatial.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.search.waldo.IndexWriterManager;
import com.selrobex.drasator.spatial.GeoException;
import com.selrobex.drasator.spatial.GeospatialIndex;
import com.selrobex.drasator.spatial.GeospatialIndexMetadata;
import com.selrobex.drasator.spatial.GeospatialOptions;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.spatial.prefix.RecursivePrefixTreeStrategy;
import org.apache.lucene.spatial.prefix.tree.SpatialPrefixTree;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.context.jts.JtsSpatialContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LuceneGeospatialIndex implements GeospatialIndex {

	private static final Logger LOGGER = LoggerFactory.getLogger(LuceneGeospatialIndex.class);

	private static final String FIELD_NAME = "location";

	/**
	 * Declares an option with the same name and default as the public USE_JTS option, so the
	 * factory can copy its value from configuration into the server options.
	 */
	static final Option<Boolean> USE_JTS = Option.create(GeospatialOptions.USE_JTS.getName(),
	                                                    GeospatialOptions.USE_JTS.getDefaultValue());

	private final Directory mDir;
	private final Supplier<Metadata> mDBMetadata;
	private final SpatialContext mContext;
	private final RecursivePrefixTreeStrategy mStrategy;
	private final Metadata mMetadata;

	private IndexWriterManager mWriterManager;
	private SearcherManager mSearcherManager;

	/**
	 * Last document count that numFeatures read; it is 0 until the first successful read and is
	 * returned unchanged when a fresh count cannot be read.
	 */
	private volatile long numFeatures;

	LuceneGeospatialIndex(Directory theDir, Options theServerOptions, Supplier<Metadata> theDBMetadata) throws GeoException {
		mDir = theDir;
		mDBMetadata = theDBMetadata;
		// Uses the JTS context when USE_JTS resolves true and the plain geodetic context
		// otherwise; USE_JTS is looked up in the database metadata, with the server options' get
		// passed as the second argument.
		mContext = mDBMetadata.get().get(GeospatialOptions.USE_JTS, theServerOptions::get) ? JtsSpatialContext.GEO
		                                                                                   : SpatialContext.GEO;
		// The grid precision comes from database metadata, and the strategy uses the same grid and
		// field name for both indexing and querying.
		SpatialPrefixTree aGrid = new DrasatorGeohashPrefixTree(mContext, theDBMetadata.get()
		                                                                              .get(GeospatialOptions.SPATIAL_PRECISION));
		mStrategy = new RecursivePrefixTreeStrategy(aGrid, FIELD_NAME);
		// Sets the fraction of a shape's size allowed as error when non-point shapes are
		// approximated by grid cells.
		mStrategy.setDistErrPct(theDBMetadata.get().get(GeospatialOptions.SPATIAL_ERROR_PCT));
		try {
			// Must run before the SearcherManager is created, because opening a reader on a
			// directory that has no commit fails.
			initIndex(theDir, theServerOptions);

			// Writers opened later use Lucene's default open mode, which keeps existing documents;
			// only initIndex uses CREATE.
			mWriterManager = new IndexWriterManager(theDir, () -> getIndexWriterConfig(theServerOptions, false));
			mSearcherManager = new SearcherManager(theDir, null);

			// A file-system index loads the metadata stored in its directory; an in-memory index
			// starts with empty metadata.
			mMetadata = theDir instanceof FSDirectory ? GeospatialIndexMetadata.read(
					((FSDirectory) theDir).getDirectory()) : Metadata.create();
		}
		catch (IOException e) {
			throw new GeoException(e);
		}

		numFeatures = 0L;
	}

	private static void initIndex(Directory theDir, Options theOptions) throws IOException {
		// Only an empty directory is initialised; an existing index is left as it is.
		if (theDir.listAll().length == 0) {
			IndexWriterConfig aConfig = getIndexWriterConfig(theOptions, true);
			IndexWriter writer = new IndexWriter(theDir, aConfig);
			// Committing the empty index gives readers a first commit point to open.
			writer.commit();
			writer.close();
		}
	}

    private static IndexWriterConfig getIndexWriterConfig(Options theOptions, boolean create) {
        IndexWriterConfig aConfig = new IndexWriterConfig(new StandardAnalyzer());
        aConfig.setRAMBufferSizeMB(theOptions.get(GeospatialOptions.WRITE_BUFFER_SIZE));
        if (create) {
        	aConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        }
        return aConfig;
    }

    Metadata getDBMetadata() {
		return mDBMetadata.get();
	}

	SpatialStrategy getSpatialStrategy() {
		return mStrategy;
	}

	IndexWriterManager getWriterManager() {
		return mWriterManager;
	}

	SearcherManager getSearcherManager() {
		return mSearcherManager;
	}

	@Override
	public SpatialContext getSpatialContext() {
		return mContext;
	}

	@Override
	public void close() {
		try {
			// Errors are logged rather than thrown, so a failure here does not reach the caller.
			AutoCloser.close(mWriterManager, mSearcherManager, mDir);
		}
		catch (Exception e) {
			LOGGER.error("There was an error closing the lucene spatial index", e);
		}
	}

	@Override
	public LuceneGeospatialIndexConnection openConnection() throws GeoException {
		return new LuceneGeospatialIndexConnection(this);
	}

	@Override
	public synchronized Metadata getMetadata() {
		// Returns a copy, so a caller's edits do not change the held metadata unless they go
		// through setMetadata.
		return mMetadata.copy();
	}

	@Override
	public synchronized boolean setMetadata(Metadata theMetadata) throws GeoException {
		// Merges the given entries into the held metadata rather than replacing it.
		mMetadata.setAll(theMetadata);
		// writes for an in-memory database are a no-op
		if (mDir instanceof FSDirectory) {
			try {
				GeospatialIndexMetadata.write(((FSDirectory) mDir).getDirectory().toFile(), mMetadata);
			}
			catch (IOException e) {
				throw new GeoException(e);
			}
		}

		// Always returns true; failures surface only as GeoException.
		return true;
	}

	@Override
	public long numFeatures() {
		try {
			IndexSearcher searcher = mSearcherManager.acquire();
			try {
				// Each successful read refreshes the cached count.
				numFeatures = searcher.getIndexReader().numDocs();
				return numFeatures;
			}
			finally {
				mSearcherManager.release(searcher);
			}
		}
		catch (Exception e) {
			LOGGER.warn("NumDocs of the search (full-text) index could not be obtained.", e);
			// Falls back to the last count read, which is 0 if no read has yet succeeded.
			return numFeatures;
		}
	}
}
