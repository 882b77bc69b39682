/*
 * Presents a live Index as an IndexBackup, so its quads, value mappings and options can be read
 * through the backup interface.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;

public class MigrationSource implements IndexBackup {
	
	private final Index mIndex;

	public MigrationSource(Index theIndex) {
	    mIndex = theIndex;
    }

	@Override
	public CloseableIterator<Quad> getQuads() throws IndexException {
        // The connection and reader stay open after this method returns; only closing the returned
        // iterator releases them, so callers must close it even if they stop early.
        IndexConnection aConn = mIndex.openConnection();
        aConn.begin();
        IndexReader aReader = aConn.getReader();
        // Quads are read from the SPO ternary index only.
        TernaryIndex aTernaryIndex = aReader.getTernaryIndex(IndexOrder.SPO);
        final CloseableIterator<Quad> aIt = aTernaryIndex.iterator();
        return new CloseableIterator<Quad>() {
			
			@Override
			public boolean hasNext() {
				return aIt.hasNext();
			}
			
			@Override
			public Quad next() {
				return aIt.next();
			}
			
			@Override
			public void close() {
				// The iterator, reader and connection are passed together, so one close call
				// releases all three.
				AutoCloser.close(aIt, aReader, aConn);
			}
		};
	}

	@Override
	public long getQuadCount() {
		// The count comes from the stored SIZE option, not from counting what getQuads returns.
		return getOptions().get(IndexOptions.SIZE);
	}

	@Override
	public CloseableIterator<ObjectLongCursor<Value>> getValues() throws IOException {
		return mIndex.getMappings().entries();
	}

	@Override
	public long getValueCount() {
        return mIndex.getMappings().size();
	}

	@Override
	public Metadata getOptions() {
		return mIndex.getOptions();
	}

}
