/*
 * Stores dictionary values by appending each one at a fresh offset from an AppendOnlyAllocator and
 * returns that offset to the caller. Subclasses decide where the bytes go through writeAllocated,
 * and where the header is kept through readHeaderData and writeHeaderData. initialize must run
 * before write, usedLength or toString, because it creates the allocator. A new file gets an
 * allocator starting at 256 and a freshly written header, while an existing file has its element
 * count, allocator state and compression settings restored from its header.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppendOnlyValueFile extends AbstractValueFile {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AppendOnlyValueFile.class);

	private AppendOnlyAllocator allocator;

	public AppendOnlyValueFile(MappingDictionary theDictionary, File file, Metadata options) throws FileNotFoundException {
		super(theDictionary, file, options);
	}

	protected void initialize(boolean firstTime, long blockSize) throws IOException {
		if (firstTime) {
			// Offsets below 256 are never handed out, and the used count starts at zero.
			allocator = new AppendOnlyAllocator(256L, 0, blockSize);
			writeHeader();
		}
		else {
			readHeader();
		}

		LOGGER.debug("COMPRESS_URIS {}", mValueIO.isCompressURIs());
		LOGGER.debug("COMPRESS_LITS {}", mValueIO.getCompressLiteralThreshold());
	}

	protected abstract ByteBuffer readHeaderData() throws IOException;

	protected abstract void writeHeaderData(ByteOutput bytes) throws IOException;

	protected void readHeader() throws IOException {
		// read dictionary stats
		ByteBuffer headerData = readHeaderData();

		int magic = headerData.getInt();
		// The value must equal the constant that writeHeader stores; any other value means the
		// data is not a header this class wrote.
		if (magic != 1418588567) {
			throw new IllegalArgumentException("Invalid dictionary file, magic number does not match: " + magic);
		}

		int version = headerData.getInt();
		// Versions up to 4, the one writeHeader stores, are accepted; newer versions are refused.
		if (version > 4) {
			throw new IllegalArgumentException("Invalid dictionary file, unsupported version: " + version);
		}

		// number of elements in the dictionary (not capacity)
		size.add(headerData.getLong());

		long nextOffset = headerData.getLong();
		long blockSize = headerData.getLong();
		long allocatedSize = headerData.getLong();
		headerData.getInt(); // block stats, unused

		// Restores the next offset, block size and used count, so new writes continue after the
		// last stored offset.
		allocator = new AppendOnlyAllocator(nextOffset, allocatedSize, blockSize);

		// Default is false
		boolean compressURIs = false, compressLiteralTypes = false;
		// Mean that all Strings will be uncompressed (for backwards compatibility)
		int compressLiteralThreshold = Integer.MAX_VALUE;
		// Only headers past version 1 carry the compression fields; older headers keep both flags
		// off and the maximal threshold.
		if (version > 1) {
			compressURIs = headerData.get() != 0;
			compressLiteralTypes = headerData.get() != 0;
			compressLiteralThreshold = headerData.getInt();
		}
		// The stored compression settings replace those taken from the options in the constructor,
		// so values are decoded the way they were written; the language handler and edge-property
		// flag still come from the options.
		mValueIO = new ValueIO(compressURIs, compressLiteralTypes, compressLiteralThreshold, mValueIO.getLanguageHandler(), mValueIO.isEdgePropertiesEnabled());
	}

	protected void writeHeader() throws IOException {
		// write dictionary stats
		ByteOutput bf = new ByteOutput(256);

		// readHeader reads fields back in this order: magic and version ints, four longs for
		// element count, next offset, block size and used bytes, an unused int, two boolean flags,
		// and the literal threshold int.
		bf.writeInt(1418588567);
		bf.writeInt(4);
		bf.writeLong(size.longValue());
		// allocator state
		bf.writeLong(allocator.getTotalSize());
		bf.writeLong(allocator.getBlockSize());
		bf.writeLong(allocator.getUsedSize());
		// block stats
		bf.writeInt(-1);
		// Write ValueIO params
		bf.writeBoolean(mValueIO.isCompressURIs());
		bf.writeBoolean(mValueIO.isCompressLiteralTypes());
		bf.writeInt(mValueIO.getCompressLiteralThreshold());

		writeHeaderData(new ByteOutput(bf.data));
	}

	@Override
	public long write(ByteOutput bytes, long requestedOffset) throws IOException {
		// The allocator always chooses the offset; callers pass -3, and this check only runs when
		// assertions are enabled.
		assert requestedOffset == -3L;

		long offset = allocator.allocate(bytes.length);

		writeAllocated(bytes, offset);

		// The count is bumped only after the bytes are stored, so a failing writeAllocated leaves
		// it unchanged even though the space stays allocated.
		size.increment();

		return offset;
	}

	protected abstract void writeAllocated(ByteOutput bytes, long offset) throws IOException;

	@Override
	public long usedLength() {
		return allocator.getTotalSize();
	}

	/**
	 * The allocator's next offset is an upper bound on every offset that write has returned.
	 */
	protected long maxID() {
		return allocator.getTotalSize();
	}

	@Override
	public void close() throws IOException {
		allocator = null;
		super.close();
	}

	public String toString() {
		return allocator.toString();
	}

}
