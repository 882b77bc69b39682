/*
 * Writes restored records strictly in ascending offset order. It buffers one segment in memory and
 * writes that segment to the channel once a record lands in a later segment. The header occupies
 * the first 256 bytes and is rewritten both at construction and on persist. Reads, containment
 * checks and iteration are not supported. persist must run after the last write, because until
 * then the segment in progress exists only in the byte array.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import com.drasator.stark.Value;

public class RestoreValueFile extends AbstractValueFile {

    private final int segmentSize;

    private final byte[] buffer;

    private int currentSegmentIndex;

    private long offset;

    private long size;

    private long usedLength;

    public RestoreValueFile(MappingDictionary theDictionary,
                            File file,
                            Metadata options) throws IOException {
        super(theDictionary, file, options);
        currentSegmentIndex = 0;
        // Records start after the 256-byte header area; offset always holds the end of the last
        // record written.
        offset = 256;
        size = 0;
        usedLength = 0;
        segmentSize = options.get(SEGMENT_SIZE);
        buffer = new byte[segmentSize];
        writeHeader();
    }

    private void writeHeader() throws IOException {
        ByteOutput bf = new ByteOutput(256);
        // Header fields go out in a fixed order: two ints, size, offset, segment size, used
        // length, another int, both compression flags and the literal threshold.
        bf.writeInt(1418588567);
        bf.writeInt(4);
        bf.writeLong(size);
        bf.writeLong(offset);
        bf.writeLong(segmentSize);
        bf.writeLong(usedLength);
        bf.writeInt(-1);
        bf.writeBoolean(mValueIO.isCompressURIs());
        bf.writeBoolean(mValueIO.isCompressLiteralTypes());
        bf.writeInt(mValueIO.getCompressLiteralThreshold());

        channel.write(ByteBuffer.wrap(bf.data), 0);
    }

    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Value read(long offset) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized long write(ByteOutput bytes, long requestedOffset) throws IOException {
        assert requestedOffset >= offset;
        // Records must arrive in ascending order and no more than one segment past the current
        // end; each must also fit in the rest of its segment, or arraycopy throws.
        assert requestedOffset - offset < segmentSize;

        int length = bytes.length;

        int segmentIndex = (int) (requestedOffset / segmentSize);
        // With 1024-byte segments, requestedOffset 2050 gives segment 2 and position 2 within it.
        int segmentOffset = (int) (requestedOffset % segmentSize);

        if (segmentIndex > currentSegmentIndex) {
            // The finished segment is written before offset moves, because writeSegment uses
            // offset to know how many of its bytes hold data.
            writeSegment();
            currentSegmentIndex = segmentIndex;
        }

        System.arraycopy(bytes.data, 0, buffer, segmentOffset, length);

        size++;
        usedLength += length;
        // Gaps between records are allowed; they count toward length but not toward usedLength.
        offset = requestedOffset + length;

        return requestedOffset;
    }

    @Override
    public long length() {
        return offset;
    }

    @Override
    public long usedLength() {
        return usedLength;
    }

    @Override
    public synchronized void persist() throws IOException {
        writeSegment();
        // The segment goes out before the header because segment 0's buffer starts at file
        // position 0. Its first 256 bytes are never filled by write and would otherwise overwrite
        // the header.
        writeHeader();
    }

    private void writeSegment() throws IOException {
        long segmentStart = (long) currentSegmentIndex * segmentSize;
        // Writes from the segment start up to the end of the last record, so a partly filled
        // segment is not padded out to full size.
        channel.write(ByteBuffer.wrap(buffer, 0, (int) (offset - segmentStart)), segmentStart);
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("[");
        sb.append("Allocated=").append(Memory.readable(usedLength())).append(",");
        sb.append("Unused=").append(Memory.readable(length() - usedLength())).append(",");
        sb.append("Segment=").append(currentSegmentIndex);
        sb.append("]");
        return sb.toString();
    }
}
