package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Throwables;
import com.google.common.collect.UnmodifiableIterator;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;

import com.drasator.stark.Value;
import com.selrobex.common.base.CloseableIterator;

/**
 * <p>A memory mapped {@link com.selrobex.drasator.dht.dictionary.AppendOnlyValueFile}.</p>
 */
public class MMapValueFile extends AppendOnlyValueFile {

    /**
     * The buffers that contain the data for the dictionary file
     */
    private SegmentedFile buffers;

    /**
     * A {@link Runnable} that flushes {@link #buffers}
     */
    private Flusher buffersFlusher;

    /**
     * The mode in which the mapped file should be opened
     */
    public static final ConfigProperty<Mode> MMAP_MODE = MetaProperty.config("index.dictionary.mmap.mode", Mode.READ_WRITE)
            .diskIndex()
            .temporary()
            .creatable()
            .build();

    /**
     * Whether the mapped file should be opened in read mode, write mode or read/write mode
     */
    public enum Mode {
        READ,
        WRITE,
        WRITE_READ,
        READ_WRITE
    }

    /**
     * Opens {@code file} using the mode and segment size given in {@code options}.
     *
     * @param theDictionary the dictionary
     * @param file the file to open
     * @param options options associated with this file
     * @throws IOException
     */
    public MMapValueFile(final MappingDictionary theDictionary, final File file, final Metadata options) throws IOException {
        super(theDictionary, file, options);

        // A file that is empty or is being built in BUILD create mode is treated as new, and
        // initialize gets that flag.
        boolean firstTime = file.length() == 0 || options.get(HashDictionary.CREATE_MODE) == HashDictionary.CreateMode.BUILD;

        int segmentSize = options.get(SEGMENT_SIZE);

        Mode mode = options.get(MMAP_MODE);

        // With the default 8 MiB segment, WRITE mode keeps at most 16 MiB mapped (2 segments), and
        // every other mode allows 8 GiB (1024 segments).
        long segmentsToCache = mode == Mode.WRITE ? 2 : 1024;

        SegmentedFileBuilder builder = SegmentedFileBuilder.newBuilder()
                // only the write modes keep the last accessed segment cached
                .cacheLastAccessedSegment(mode == Mode.WRITE || mode == Mode.WRITE_READ)
                .slicedBuffers(false)
                // at most segmentsToCache segments are kept in memory
                .segmentSize(segmentSize).maxMemory(segmentsToCache * segmentSize)
                .file(channel);

        buffers = builder.build();

        buffersFlusher = IndexUtils.flusher(buffers);

        initialize(firstTime, segmentSize);
    }

    /**
     * @see #buffer(long)
     */
    @Override
    protected ByteBuffer readHeaderData() throws IOException {
        // The header starts at file offset 0, so the buffer returned is positioned at the header's
        // first byte.
        return buffer(0);
    }

    /**
     * Copies {@code headerData} to the header area of the file.
     */
    @Override
    protected void writeHeaderData(final ByteOutput headerData) throws IOException {
        // The header goes over the first bytes of the file, the region that the iterator skips by
        // HEADER_SIZE.
        writeAllocated(headerData, 0);
    }

    /**
     * <p>Check whether we already have an equivalent value at {@code offset}</p>
     *
     * @param offset the offset into the file where some arbitrary value might already exist
     * @param bytes the bytes of another arbitrary value
     * @return {@code true} if {@code bytes} is equivalent to the existing value, {@code false} if not
     * @throws IOException
     */
    @Override
    public boolean contains(final long offset, final ByteOutput bytes) throws IOException {
        ByteBuffer buffer = buffer(offset);

        // The length check runs first, so a stored value is compared only when the candidate's
        // bytes fit before the end of this segment. A candidate that would cross the segment limit
        // counts as not contained.
        return buffer.position() + bytes.length <= buffer.limit() && HashUtil.rangeEquals(buffer, buffer.position(), bytes.data, 0, bytes.length);
    }

    /**
     * <p>Returns the value that is stored at the {@code offset} in the file.</p>
     *
     * @param offset the offset into the file where the value is stored
     * @return the value
     * @throws IOException
     */
    @Override
    public Value read(final long offset) throws IOException {
        return mValueIO.read(buffer(offset), mDictionary);
    }

    /**
     * <p>Returns the buffer, at the given {@code offset} into the file.</p>
     *
     * @param offset the offset into the file
     * @return the buffer
     * @throws IOException
     */
    private ByteBuffer buffer(final long offset) throws IOException {
        return buffers.getBuffer(offset);
    }

    /**
     * <p>Write the given bytes into the file at the given {@code offset}.</p>
     *
     * @param bytes the data to write
     * @param offset the offset into the file to write the data
     * @throws IOException
     */
    @Override
    protected void writeAllocated(final ByteOutput bytes, final long offset) throws IOException {
        // The bytes must fit in the segment that holds offset. ByteBuffer.put throws
        // BufferOverflowException if they do not.
        buffer(offset).put(bytes.data, 0, bytes.length);
    }

    /**
     * <p>The total number of bytes assigned to this buffer.</p>
     *
     * @return the length of the file
     */
    @Override
    public long length() {
        return buffers.length();
    }

    /**
     * @see #writeHeader()
     */
    @Override
    public synchronized void persist() throws IOException {

        // always write the header
        writeHeader();

        // The header is written before the flush, so the flush also covers the current header.
        buffersFlusher.run();
    }

    @Override
    public void close() throws IOException {
        super.close();

        // The superclass closes first. Only then are the segments released.
        buffers.close();

        // After close, any method that goes through buffers throws NullPointerException.
        buffers = null;
    }

    /**
     * Returns an iterator over all values in the file.
     */
    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {
        try {
            return CloseableIterator.toCloseable(new UnmodifiableIterator<ObjectLongCursor<Value>>() {

                private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<Value>();
                // The count is taken once, so values appended after the iterator is created are
                // not returned.
                private final long size = MMapValueFile.this.size();
                private long offset = 0;
                private ByteBuffer in = buffer(0);

                {
                    // skip the header
                    in.position(HEADER_SIZE);
                    // The index starts at -1 so the first next() makes it 0. With size 3, hasNext
                    // allows indices 0, 1 and 2.
                    cursor.index = -1;
                }

                @Override
                public boolean hasNext() {
                    return cursor.index < this.size - 1;
                }

                @Override
                public ObjectLongCursor<Value> next() {

                    if (!this.hasNext()) {
                        throw new NoSuchElementException();
                    }

                    try {
                        // A segment is abandoned when it is exhausted or its next byte is not a
                        // type id, since values do not cross segments. The get() consumes the type
                        // byte, which is why the position is stepped back below.
                        if (in.remaining() == 0 || !ValueIO.isValidType(in.get())) {
                            // offset always holds the start of the current segment, so offset plus
                            // the position gives the absolute file offset stored in cursor.value.
                            offset += buffers.getSegmentSize();
                            in = buffer(offset);

                            // the rest of the segment holds no value, skip the zero bytes at the start of the next one
                            while (in.get() == 0) {

                            }

                        }

                        // need to go back one byte to make sure we are reading correctly after our scan above.
                        in.position(in.position() - 1);

                        // if we are here, we have a byte that represents an actual value.
                        cursor.value = offset + in.position();
                        // Reading moves in past the whole value, so the next call starts at the
                        // following type byte.
                        cursor.key = mValueIO.read(in, mDictionary);
                        cursor.index++;
                    } catch (Exception e) {
                        // Iterator.next cannot throw checked exceptions, so read failures are
                        // rethrown unchecked.
                        throw Throwables.propagate(e);
                    }

                    return cursor;
                }
            });
        } catch (IOException e) {
            // The field initializer buffer(0) can throw IOException, and iterator() cannot declare
            // it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " " + buffers.debugString();
    }
}
