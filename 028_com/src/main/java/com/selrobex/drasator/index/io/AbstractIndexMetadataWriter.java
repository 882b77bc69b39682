package com.selrobex.drasator.index.io;

import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.drasator.metadata.MetadataIO;

import java.io.IOException;

/**
 * An abstract {@link IndexMetadataWriter} which maintains a buffer which is reused between flushes to minimize the number
 * of allocated byte arrays
 *
 */
abstract class AbstractIndexMetadataWriter implements IndexMetadataWriter {

	private final MemoryByteWriter mWriter = new MemoryByteWriter(4096);

	protected abstract void flush(MemoryByteWriter theWriter) throws IOException;

	@Override
	public void write(IndexMetadata theMetadata) throws IOException {
		// Rewind the reused buffer; flush writes only up to the new position, so bytes left from a
		// longer earlier write are ignored.
		mWriter.setPosition(0);
		
		// Format tag 4, which DefaultIndexMetadataReader dispatches to its V4 reader.
		mWriter.writeInt(4);
		mWriter.writeLong(theMetadata.getIndexFormatVersion());
		MetadataIO.writeBytes(theMetadata.getOptions(), mWriter);
		
		flush(mWriter);
	}
}
