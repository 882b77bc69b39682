/*
 * A disk-backed Index built on AbstractIndex, with two constructors. One opens an existing index
 * by loading a BPlusForest from the directory and then loading its saved statistics. The other
 * wraps freshly built index data, builds statistics for it and writes metadata stamped with the
 * disk reader's format version. close first cleans up disk statistics and then closes the base
 * index.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.AbstractIndex;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.statistics.DiskStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Disk based index</p>
 */
final class DiskIndex extends AbstractIndex implements Index {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DiskIndex.class);

    /**
     * Open an existing index from the forest in the given directory and load its statistics
     */
    DiskIndex(final Directory theDirectory,
			  final IndexMetadata theMetadata,
              final MappingDictionary theDict,
							 final SelectivityStatistics.Factory theStatsFactory) throws IOException, IndexException {

		// The forest is opened and the index data built before the base constructor runs.
		// Statistics are loaded afterwards because the loader needs this instance.
		super(theDirectory, theMetadata, new DiskIndexData.Builder(BPlusForest.createForest(theDirectory), theMetadata.getOptions()).build(), theDict, theStatsFactory);

		try {
			setStatistics(theStatsFactory.loader().load(this));
		}
		catch (final Exception e) {
			// Closing on failure releases what the base constructor opened. A close failure is
			// attached as suppressed so that the original exception is the one thrown.
			try {
				close();
			}
			catch (IndexException ce) {
				e.addSuppressed(ce);
			}
			// Rethrowing the caught Exception compiles because the try block can only throw
			// unchecked exceptions.
			throw e;
		}
	}

	/**
	 * Create a new index.
	 */
	DiskIndex(final Metadata theOpts,
			  final DiskIndexData theIndexData,
							   final MappingDictionary theDict,
							   final SelectivityStatistics.Factory theStatsFactory) throws IndexException {

		// Stamping DefaultDiskIndexReader.VERSION makes the index readable by that reader's
		// canRead check.
		super(theIndexData.getDirectory(),
			  new IndexMetadata(DefaultDiskIndexReader.VERSION, theOpts),
			  theIndexData,
			  theDict,
			  theStatsFactory);

		// Statistics are built from this index's own data, with the bulk output setting taken from
		// the options.
		final SelectivityStatistics aStats = getStatsFactory().builder().build(DiskIndex.this, IndexOptions.bulkOutput(theOpts));

		setStatistics(aStats);

		try {
            // Metadata is written only after the statistics are set. The IOException is wrapped
            // because this constructor declares only IndexException.
            persistMetadata();
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }

	@Override
	public String toString() {
		return "Disk" + super.toString();
	}

	@Override
	public DiskDirectory getLocation() {
		// The cast throws ClassCastException if the location is some other Directory
		// implementation.
		return (DiskDirectory) super.getLocation();
	}

	@Override
	public void close() throws IndexException {
		// Repeated calls return immediately, so close can run both from the failed-constructor
		// path and later.
		if (isClosed()) {
			return;
		}

		IndexException theEx = null;

		try {
			SelectivityStatistics aStats = getStatistics();
			if (aStats != null && aStats instanceof DiskStatistics) {
				((DiskStatistics) aStats).cleanup();
			}
		} catch (Exception e) {
			// A cleanup failure is recorded rather than thrown, so the base close below still
			// runs.
			theEx = new IndexException(e);
		}
		
		try {
			super.close();
		} catch (IndexException e) {
			// When both steps fail, the base-class exception replaces the cleanup one and is the
			// one thrown.
			theEx = e;
		}

		if (theEx != null) {
			throw theEx;
		}
	}
}
