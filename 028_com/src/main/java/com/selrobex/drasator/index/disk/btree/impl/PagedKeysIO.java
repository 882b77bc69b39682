package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.compression.LongCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Iterator;

/**
 * A implementation of {@link KeysIO} that leverages two {@link Page pages} to perform reading and writing.<br>
 * One of them to keep the keys and the other to keep the pages and the object number stored.
 * 
 *
 * @param <K> The keys Java type data
 */
public class PagedKeysIO<K> implements KeysIO<K> {

	/**
	 * The {@link LongCompressor} instance to encode the page ids
	 */
	private static final LongCompressor LONG_COMPRESSOR = LongCompressor.INSTANCE;

	/**
	 * The keys compression
	 */
	protected final SortedDataCompressor<K> mCompression;

	/**
	 * The page with the keys
	 */
	protected final Page mKeyPage;

	/**
	 * The page with the pages ids and the information about the keys and contained elements
	 */
	protected final Page mPosPage;

	/** Magic value to signal a version flag */
	private static final long MAGIC_VALUE = -42L;

	/** the current Key IO version */
	private static final int VERSION = 1;

	/**
	 * Constructor.
	 *
	 * @param theKeyPage the page that hold the keys
	 * @param thePositionsPage the page that holds the pages ids and other keys info
	 * @param theCompression the compression to apply to the keys
	 */
	public PagedKeysIO(Page theKeyPage, Page thePositionsPage, SortedDataCompressor<K> theCompression) {
		mCompression = theCompression;
		mKeyPage = theKeyPage;
		mPosPage = thePositionsPage;
	 }

	/**
	 * {@inheritDoc}
	 */
	public KeysInfo<K> read() throws IOException {
		K[] aKeys = mCompression.decompress(mKeyPage.read());

		ByteReader aReader = mPosPage.read();

		// An empty positions page yields empty info, and the keys decoded above are discarded.
		if (ByteReaders.isConsumed(aReader)) {
			// empty reader
			return new ArrayKeysInfo<K>();
		}

		// Version 1 starts with MAGIC_VALUE, while version 0 starts with the object count. The two
		// can be told apart only if a stored count is never -42.
		long aMagicValue = aReader.readVLong();//see below
		boolean isVersionZero = aMagicValue != MAGIC_VALUE;

		int aVersion = isVersionZero ? 0 : aReader.readVInt();

		assert (aVersion <= VERSION) : "Unexpected version value: " + aVersion;

		// in version 0, the first long is the object count, otherwise the magic value
		long aObjectCount = isVersionZero ? aMagicValue : aReader.readVLong();

		// Version 0 has no byte count, so it reads as 0.
		long aByteCount = isVersionZero ? 0 : aReader.readVLong();//ByteCount isn't available in version 0

		// In both versions the page ids follow the header.
		long[] aPages = LONG_COMPRESSOR.decompress(aReader);

		return new ArrayKeysInfo<K>(aKeys, aPages, aObjectCount, aByteCount);
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(KeysInfo<K> theKeysInfo) throws IOException {
		PageByteWriter aBuffer = mKeyPage.write();

		ObjectWriter<K> aKeyWriter = mCompression.writer(aBuffer);

		Iterator<K> theKeys = theKeysInfo.getKeys();

		while (theKeys.hasNext()) {
			aKeyWriter.write(theKeys.next());
		}

		aKeyWriter.flush();

		aBuffer = mPosPage.write();
		// This order must match read(): magic value, version, object count, byte count, then page
		// ids.
		aBuffer.writeVLong(MAGIC_VALUE); // magic number, used to determine version
		aBuffer.writeVInt(VERSION); // this is the current version
		aBuffer.writeVLong(theKeysInfo.getObjectCount());
		aBuffer.writeVLong(theKeysInfo.getByteCount());
		LONG_COMPRESSOR.compress(aBuffer, theKeysInfo.getPages());

		aBuffer.flush();
	}
}
