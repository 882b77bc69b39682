/*
 * Stores a tree's key summary in two pages. The key page holds the keys written through the sorted
 * compressor. The positions page holds the total size as a variable-length long, followed by the
 * compressed list of page IDs. write() fills the key page and then the positions page, and read()
 * decodes them in the same order, so the two layouts must change together.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.FlushableByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.compression.LongCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;

public class PagedKeysIO<K> implements KeysIO<K> {
	
	public static final LongCompressor LONG_COMPRESSOR = LongCompressor.INSTANCE;

	protected final SortedDataCompressor<K> mCompression;

	protected final Page mKeyPage;

	protected final Page mPosPage;
	
	public PagedKeysIO(PageManager theManager, long theKeyPage, long thePositionsPage, SortedDataCompressor<K> theCompression) throws IOException {
		this(theManager.getPage(theKeyPage, true), theManager.getPage(thePositionsPage, true), theCompression);
	}

	public PagedKeysIO(Page theKeyPage, Page thePositionsPage, SortedDataCompressor<K> theCompression) {
		mCompression = theCompression;
		mKeyPage = theKeyPage;
		mPosPage = thePositionsPage;		
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public KeysInfo<K> read() throws IOException {
		K[] aKeys = mCompression.decompress(mKeyPage.read());
		ByteReader aReader = mPosPage.read();
		// A positions page with nothing to read gives no pages and a total size of 0 instead of
		// failing in readVLong.
		if (ByteReaders.isConsumed(aReader)) {
			return new ArrayKeysInfo<K>(aKeys, ArrayUtils.EMPTY_LONG_ARRAY, 0L);
		}
		// Total size first, then the page list, the same order write() uses.
		long aTotalSize = aReader.readVLong();
		long[] aPages = LONG_COMPRESSOR.decompress(aReader);
		return new ArrayKeysInfo<K>(aKeys, aPages, aTotalSize);
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void write(KeysInfo<K> theKeysInfo) throws IOException {
		FlushableByteWriter aBuffer = mKeyPage.write();
		ObjectWriter<K> aKeyWriter = mCompression.writer(aBuffer);
		Iterator<K> theKeys = theKeysInfo.getKeys();
		while (theKeys.hasNext()) {
			aKeyWriter.write(theKeys.next());
		}		
		// Flushing the key writer pushes any buffered keys into the key page before the positions
		// page is opened.
		aKeyWriter.flush();
		
		aBuffer = mPosPage.write();
		
		aBuffer.writeVLong(theKeysInfo.getTotalSize());
		
		// The page IDs go after the size, so read() must take the size before it decompresses the
		// IDs.
		LONG_COMPRESSOR.compress(aBuffer, theKeysInfo.getPages());
		aBuffer.flush();
	}
	
}
