package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An append-only implementation of {@link ValueFile}
 * </p>
 */
public abstract class AppendOnlyValueFile extends AbstractValueFile  {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AppendOnlyValueFile.class);

    private static final int MAGIC_NUMBER = 0x548DF197;

    /**
     * Files with a higher version are rejected; older versions are read, and version 1 files have
     * no compression fields.
     */
    private static final int VERSION = 4;

    /**
     * The header occupies a fixed 256-byte region, and value data is allocated only after it.
     */
    private static final int HEADER_LENGTH = 256; // never going to hit anywhere near this in terms of used header size

    private AppendOnlyAllocator allocator;

    /**
     * Create an empty value file
     *
     * @param file    the file
     * @param theDictionary the dictionary instance.
     *
     * @throws IOException in case of an IO error
     */
    public AppendOnlyValueFile(MappingDictionary theDictionary, Path file, Metadata options) throws IOException {
        super(theDictionary, file, options);
    }

    /**
     * Called when the header may need to be written or read.
     * @param firstTime whether or not the file is being created with this call.
     * @param blockSize the block size for the allocator, only necessary for first time. May be ignored.
     */
    protected void initialize(boolean firstTime, long blockSize) throws IOException {

        if (firstTime) {
            // A new file's first allocation starts right after the header.
            allocator = new AppendOnlyAllocator(HEADER_LENGTH, 0, blockSize);
            writeHeader();
        }
        else {
            readHeader();
        }

        LOGGER.debug("COMPRESS_URIS {}", mValueIO.isCompressURIs());
        LOGGER.debug("COMPRESS_LITS {}", mValueIO.getCompressLiteralThreshold());
    }

    protected abstract ByteBuffer readHeaderData() throws IOException;

    protected abstract void writeHeaderData(ByteOutput output) throws IOException;

    /**
     * Fields are read in writeHeader's order: magic, version, size, next offset, block size,
     * allocated size, unused int, then from version 2 two flags and the threshold.
     */
    protected void readHeader() throws IOException {
        final ByteBuffer headerData = readHeaderData();
        final int magic = headerData.getInt();
        if (magic != MAGIC_NUMBER) {
            throw new IllegalArgumentException("Invalid dictionary file, magic number does not match: " + magic);
        }

        final int version = headerData.getInt();

        if (version > VERSION) {
            throw new IllegalArgumentException("Invalid dictionary file, unsupported version: " + version);
        }

        // This adds to the counter, so it yields the stored count only when the header is read
        // once into a fresh instance.
        size.add(headerData.getLong());
        final long nextOffset = headerData.getLong();
        final long blockSize = headerData.getLong();
        final long allocatedSize = headerData.getLong();
        headerData.getInt(); // unused
        allocator = new AppendOnlyAllocator(nextOffset, allocatedSize, blockSize);

        // default to none
        boolean aCompressURIs = false;
        boolean aCompressLiteralTypes = false;
        int aCompressLiteralThreshold = Integer.MAX_VALUE;

        // note the position in the buffer and not a local variable
        if (version > 1) {
            aCompressURIs = headerData.get() != 0;
            aCompressLiteralTypes = headerData.get() != 0;
            aCompressLiteralThreshold = headerData.getInt();
        }

        // note that this is setting the values back to what would have been in an older file or
        //  what the defaults were before file creation
        mValueIO = new ValueIO(aCompressURIs, aCompressLiteralTypes, aCompressLiteralThreshold, mValueIO.getLanguageHandler());
    }

    protected void writeHeader() throws IOException {

        // The fixed fields take 4+4+8+8+8+8+4 = 44 bytes before the flags and threshold, well
        // within the 256-byte header.
        final ByteOutput header = new ByteOutput(HEADER_LENGTH);

        header.writeInt(MAGIC_NUMBER);
        header.writeInt(VERSION);
        header.writeLong(size.longValue());
        header.writeLong(allocator.getTotalSize());
        header.writeLong(allocator.getBlockSize());
        header.writeLong(allocator.getUsedSize());
        header.writeInt(-1); // unused
        header.writeBoolean(mValueIO.isCompressURIs());
        header.writeBoolean(mValueIO.isCompressLiteralTypes());
        header.writeInt(mValueIO.getCompressLiteralThreshold());

        writeHeaderData(new ByteOutput(header.data));
    }

    @Override
    public long write(final ByteOutput bytes, final long requestedOffset) throws IOException {
        // Callers must pass -3, because the allocator alone chooses where the value goes; the
        // check runs only with assertions enabled.
        assert requestedOffset == -3L;

        final long offset = allocator.allocate(bytes.length);

        writeAllocated(bytes, offset);

        // The count is increased only after writeAllocated returns, so a failed write leaves space
        // allocated but not counted.
        size.increment();

        return offset;
    }

    protected abstract void writeAllocated(final ByteOutput bytes, final long offset) throws IOException;

    @Override
    public long usedLength() {
        // The allocator's offsets already start after the header, so its total size includes it.
        return allocator.getTotalSize();
    }

    protected long maxID() {
        return allocator.getTotalSize();
    }

    @Override
    public void close() throws IOException {
        this.allocator = null;
        super.close();
    }

    @Override
    public String toString() {
        return allocator.toString();
    }
}
