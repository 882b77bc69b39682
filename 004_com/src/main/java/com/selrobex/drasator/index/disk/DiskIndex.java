/*
 * A disk-backed index built on LockIndex, with two ways in. One constructor builds its data from a
 * forest in an existing directory using stored metadata. The other wraps data just produced by the
 * bulk loader, stamps new metadata with the fixed value 3 and the given options, and persists that
 * metadata at once. close() is synchronized and returns early once closed. Connections are
 * DiskIndexConnection instances.
 */
package com.selrobex.drasator.index.disk;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.LockIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.btree.BPlusForest;
import com.selrobex.drasator.index.disk.statistics.DiskStatistics;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;

/**
 * <p>Default disk {@link Index} implementation</p>
 *
 */
final class DiskIndex extends LockIndex implements Index {
	/**
	 * Unlike the loader, which starts from createClearForest, this path uses createForest with the
	 * options from the given metadata.
	 */
	DiskIndex(DiskDirectory theDirectory, IndexMetadata theMetadata, MappingDictionary theDict,
	          SelectivityStatistics.Factory theStatsFactory, MetricRegistry theMetricRegistry) throws IOException, IndexException {
		super(theDirectory, theMetadata, new DiskIndexData(BPlusForest.createForest(theDirectory, theMetadata.getOptions(), theMetricRegistry)), theDict, theStatsFactory, theMetricRegistry);
	}

	DiskIndex(Metadata theOptions, DiskIndexData theIndexData,
	          MappingDictionary theDict, SelectivityStatistics.Factory theStatsFactory,
	          MetricRegistry theMetricRegistry) throws IndexException {
		super(theIndexData.getDirectory(), new IndexMetadata(3L, theOptions), theIndexData, theDict, theStatsFactory, theMetricRegistry);

		persistMetadata();
	}

	@Override
	public String toString() {
		return "Disk" + super.toString();
	}

	@Override
	public synchronized void close() throws IndexException {
		if (isClosed()) {
			return;
		}

		// The first failure is kept so that statistics cleanup still runs when super.close()
		// throws; a later failure is attached to it as suppressed.
		IndexException theEx = null;

		try {
			super.close();
		}
		catch (IndexException e) {
			theEx = e;
		}

		try {
			SelectivityStatistics aStats = getStatistics();
			// Only DiskStatistics has a cleanup step; other statistics implementations are left
			// alone.
			if (aStats instanceof DiskStatistics) {
				((DiskStatistics) aStats).cleanup();
			}
		}
        catch (Exception e) {
			if (theEx != null) {
				theEx.addSuppressed(e);
            }
            else {
				theEx = new IndexException(e);
            }
        }

		if (theEx != null) {
			throw theEx;
        }
    }

	@Override
	protected IndexConnection newIndexConnection() {
		return new DiskIndexConnection(this);
	}
}
