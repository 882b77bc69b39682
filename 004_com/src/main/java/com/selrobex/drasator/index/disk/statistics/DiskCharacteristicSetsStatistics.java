/*
 * Holds characteristic-set selectivity statistics that live on disk, together with the directory
 * they are stored in. The constructor hands the characteristic sets and the property, object,
 * triple-pattern and index-size statistics to the abstract base. The page managers behind the
 * on-disk tree are attached later through setPageManagers. flush and close act on those page
 * managers and skip them while none are attached. cleanup deletes the other statistics directories
 * under the index directory and, if this one is not the main one, moves it to the main name.
 * Factory hands out a loader and a builder for the same index directory.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.CharacteristicSet;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.index.statistics.ObjectStatistics;
import com.selrobex.drasator.index.statistics.PropertyStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.Flushable;
import java.io.IOException;
import java.nio.file.Path;

public class DiskCharacteristicSetsStatistics<CS extends CharacteristicSet,
	                                            T extends CharacteristicSets<CS>>
      extends AbstractCharacteristicSetStatistics<CS, T>
   implements DiskStatistics, Flushable {

	/**
	 * Stays null until the builder attaches the key and value managers after construction.
	 */
	private PageManager[] mPageManagers;

    private final DiskDirectory mLocation;

	DiskCharacteristicSetsStatistics(Metadata theMetadata,
		                               // could be empty
	                                 T theDiskCharSets,
	                                   // could be empty
	                                 PropertyStatistics thePropStats,
	                                 // could be empty
	                                 ObjectStatistics theObjectStats,
                                       // could be empty
                                     TriplePatternStatistics theTPStats,
                                     // could be empty
                                     IndexSizeStatistics theSizeStats,
                                     DiskDirectory theLocation) {
		super(theMetadata);
		setCharacteristicSets(theDiskCharSets);
		setPropertyStatistics(thePropStats);
		setObjectStatistics(theObjectStats);
		setTriplePatternStatistics(theTPStats);
		setIndexSizeStatistics(theSizeStats);

        mLocation = theLocation;
	}

	void setPageManagers(PageManager[] thePageManagers) {
		mPageManagers = thePageManagers;
	}

	@Override
	public void cleanup() {
		// The index directory is taken as the parent of this object's root directory; nothing
		// happens when the location is null.
		DiskCharacteristicSetsManager.doStatsCleanup(this);
	}

	@Override
	public void close() throws IOException {
		// The base statistics are closed first, then each page manager in array order.
		super.close();

		if (mPageManagers != null) {
			for (PageManager aPageManager : mPageManagers) {
				aPageManager.close();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		// Only the page managers are flushed; the statistics held by the base class are not
		// touched here.
		if (mPageManagers != null) {
			for (PageManager aPageManager : mPageManagers) {
				aPageManager.flush();
			}
		}
	}

	@Override
	public DiskDirectory getLocation() {
		return mLocation;
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
	}

	public static class Factory implements SelectivityStatistics.Factory {

		private final Path mIndexDir;

		public Factory(final Path theIndexDir) {
			mIndexDir = theIndexDir;
		}

		@Override
		public SelectivityStatistics.Loader loader() {
			return new DiskCharacteristicSetsStatisticsLoader(mIndexDir);
		}

		@Override
		public SelectivityStatistics.Builder builder() {
			return new DiskCharacteristicSetsStatisticsBuilder(mIndexDir);
		}
	}
}
