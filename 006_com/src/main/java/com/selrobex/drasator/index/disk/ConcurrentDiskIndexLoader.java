package com.selrobex.drasator.index.disk;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * <p>An extension of {@link com.selrobex.drasator.index.disk.AbstractConcurrentDiskIndexLoader} which maintains
 * the buffer of data which is being loaded.</p>
 *
 * @see AbstractConcurrentDiskIndexLoader
 */
final class ConcurrentDiskIndexLoader extends AbstractConcurrentDiskIndexLoader implements IndexBulkLoader {

	/**
	 * The buffer holding the quads which are being processed
	 */
	private BufferList<Quad> mBuffer;

	@Inject
	ConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory theFactory,
	                          DiskFile.Factory theFileFactory,
	                          @Assisted Metadata theOptions) throws IOException {
		super(theFactory, theFileFactory, theOptions);

		int bucketSize = DiskOptions.bulkLoadingBucketSize(mOptions);
		// One fixed-size buffer is reused for every batch; flushBuilders clears it after each
		// copy.
		mBuffer = BufferLists.fixed(bucketSize);
	}

	/**
	 * Add the statement to the buffer; once the buffer is full, flush it to the builders.
	 */
	@Override
	protected synchronized void _add(Quad theQuad) throws IOException {
		try {
			// add returns true once the buffer is full, so builders only ever receive whole
			// buckets from this path.
			if (mBuffer.add(theQuad)) {
				flushBuilders(mBuffer);
			}
		}
		catch (Exception e) {
			throw new IOException(e);
		}
	}

    @Override
    public void add(BufferList<Quad> theList) throws IOException {
		try {
            mTripleCount += theList.size();

			flushBuilders(theList);
		}
		catch (Exception e) {
			throw new IOException(e);
		}
    }

	/**
	 * The final step for build is to add the quads into the builders.
	 */
	@Override
	protected void flushBuilders() throws ExecutionException, InterruptedException {
		// Sends the remaining partial buffer. mBuffer is then null, so no quad may be added after
		// the build starts.
		flushBuilders(mBuffer);
		mBuffer = null;
	}
}
