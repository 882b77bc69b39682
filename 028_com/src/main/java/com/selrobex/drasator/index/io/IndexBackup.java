/*
 * Gives read access to a backup's quads, dictionary values, their counts and its index options;
 * both iterators hold resources and must be closed.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

public interface IndexBackup {

	public CloseableIterator<Quad> getQuads() throws Exception;

	public long getQuadCount();

	public CloseableIterator<ObjectLongCursor<Value>> getValues() throws Exception;

	public long getValueCount();

	public Metadata getOptions() throws Exception;
}
