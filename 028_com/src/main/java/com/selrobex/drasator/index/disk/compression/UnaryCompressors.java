/*
 * Serializes UnaryCount elements, each an x value, a count and an optional context, for the
 * on-disk index. The unsorted compressor writes every element as a standalone record led by a
 * context flag byte. The sorted compressor encodes each element relative to the one before it: it
 * picks a tag byte by whether x and the context changed, or packs a small x step straight into the
 * header byte. Because sorted records refer back to the previous element, they must be decoded in
 * the order they were written, each call fed the element the prior call returned. The RocksDB IO
 * builds a 16-byte key from x and context in the order an IndexOrder dictates, and rebuilds the
 * element from that key plus a separately stored count.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.MutableUnaryCount;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.disk.rocks.AggregateRocksIO;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.io.IOException;

public class UnaryCompressors {

    /**
     * Each call returns a new compressor whose records carry no reference to neighbouring
     * elements.
     */
    public static UnsortedDataCompressor<UnaryCount> unsorted() {
        return new UnsortedUnaryCompressor();
    }

    /**
     * The returned compressor writes each element as a difference from the previous one; the
     * layout table in SortedUnaryCompressor.compressTo lists the record kinds.
     */
    public static SortedDataCompressor<UnaryCount> sorted() {
        return new SortedUnaryCompressor();
    }

    /**
     * The order decides whether the context or x occupies the leading eight bytes of every key
     * written and read.
     */
    public static RocksIO<UnaryCount> io(final IndexOrder theOrder) {
        return new UnaryIO(theOrder);
    }

    public static Encoder<UnaryCount> encoder(final IndexOrder theOrder) {
        throw new UnsupportedOperationException("IMPLEMENT");
    }

    /**
     * Supplies the standalone record used when no previous element is consulted: a tag byte, then
     * x and count as variable-length longs, then the context only when the element has one.
     */
    private static abstract class AbstractUnaryCompressor extends AbstractDataCompressor<UnaryCount> {

        /**
         * Tag values marking whether a context follows in a standalone record; the decoder tests
         * only for HAS_CONTEXT.
         */
        private final static byte HAS_CONTEXT = 6;
        private final static byte NO_CONTEXT = 7;

        protected UnaryCount[] array(final int theSize) {
                return new UnaryCount[theSize];
            }

        @Override
        protected void compressTo(final ByteWriter writer, final UnaryCount theCurrent) throws IOException {
            writer.writeByte(theCurrent.hasContext()?HAS_CONTEXT:NO_CONTEXT);
            writer.writeVLong(theCurrent.getX());
            writer.writeVLong(theCurrent.getCount());

            // Leaving out the context for context-free elements is what lets the decoder choose
            // the two-argument create call.
            if (theCurrent.hasContext()) {
                writer.writeVLong(theCurrent.getContext());
            }
        }

        @Override
        protected UnaryCount decompressFrom(ByteReader reader) throws IOException {
            // Any tag other than HAS_CONTEXT decodes as a context-free element. Java evaluates
            // arguments left to right, so the readVLong calls consume x, count and context in the
            // order compressTo wrote them.
            if (reader.readByte() == HAS_CONTEXT) {
                return UnaryCounts.create(reader.readVLong(),
                                          reader.readVLong(),
                                          reader.readVLong());
            }
            else {
                return UnaryCounts.create(reader.readVLong(),
                                          reader.readVLong());
            }
        }

        @Override
        public int uncompressedSize() {
            // Fixed uncompressed element size reported to callers; compressedMaxSize reuses it as
            // the upper bound.
            return 24;
        }

        @Override
        public int compressedMinSize() {
            return 2;
        }

        @Override
        public int compressedMaxSize() {
            return uncompressedSize();
        }
    }

    /**
     * Ignores the previous element in both directions, so every record decodes on its own.
     */
    private static class UnsortedUnaryCompressor
            extends AbstractUnaryCompressor
            implements UnsortedDataCompressor<UnaryCount> {

        private UnsortedUnaryCompressor() { }

        // Each element is written in full; the previous element is not used
        @Override
        protected void compressTo(final ByteWriter writer, final UnaryCount thePrevious, final UnaryCount theCurrent) throws IOException {
            compressTo(writer, theCurrent);
        }

        @Override
        protected UnaryCount decompressFrom(final ByteReader reader, final UnaryCount thePrevious) throws IOException {
            // The previous element is not consulted; the standalone format is read as is.
            return decompressFrom(reader);
        }
    }

    /**
     * Writes one record per element relative to the element before it, using the header byte to
     * say which fields changed.
     */
    private static class SortedUnaryCompressor
            extends AbstractUnaryCompressor
            implements SortedDataCompressor<UnaryCount> {


        /**
         * The five tag bytes occupy -128 to -124, the lowest signed byte values, which leaves -123
         * to 127 free for inline x deltas.
         */
        private static final byte DIFFY_DIFFCONTEXT = -124; // ((byte)0x84);
        private static final byte DIFFY_NOCONTEXT = -125; // ((byte)0x83);
        private static final byte DIFFX_SAMECONTEXT = -126; //((byte)0x82);
        private static final byte DIFFX_DIFFCONTEXT = -127; //((byte)0x81);
        private static final byte DIFFX_NOCONTEXT = -128; //((byte)0x80);

        /**
         * Largest x delta stored inline in the header byte.
         */
        private static final int BYTE_COMPRESSED = 0xFB;

        /**
         * Offset subtracted from an inline delta: a delta of 1 becomes -123 and 251
         * (BYTE_COMPRESSED) becomes 127, so inline headers never collide with the tag bytes.
         */
        private static final int COMPRESS_OPER = 0x7C;

        private SortedUnaryCompressor() { }

        /**
         * Narrows to a byte after subtracting 124; for example, delta 5 gives 5 - 124 = -119.
         */
        private final byte compress(final int theNumber) {
            return (byte)(theNumber-COMPRESS_OPER);
        }

        /**
         * The byte widens with its sign before the add, so -119 + 124 restores 5.
         */
        private final int decompress(final byte theNumber) {
            return theNumber+COMPRESS_OPER;
        }

        // todo: is there any way to handle differencing the 'count' effectively?
        @Override
        protected void compressTo(final ByteWriter writer, final UnaryCount thePrevious, final UnaryCount theCurrent) throws IOException {

            // Layout:
            // +--------------------------------+--------------------------------+------------------------------------------------------------------- -
            // | Byte                           | Contents                       | Notes
            // +--------------------------------+--------------------------------+------------------------------------------------------------------- -
            // | DIFFX_NOCONTEXT                | x_delta (VLONG)                | diff is larger than BYTE_COMPRESSED
            // |                                | count (VLONG)                  |
            // +--------------------------------+--------------------------------+
            // | DIFFX_DIFFCONTEXT              | x_delta (VLONG)                | current x > previous x and current ctx != previous ctx
            // |                                | count (VLONG)                  |
            // |                                | context (VLONG)                |
            // +--------------------------------+--------------------------------+
            // | DIFFX_SAMECONTEXT              | x_delta (VLONG)                | current x > previous x and current ctx == previous ctx
            // |                                | count (VLONG)                  |
            // +--------------------------------+--------------------------------+
            // | DIFFY_NOCONTEXT                | count (VLONG)                  | current x == previous x and current has no ctx
            // +--------------------------------+--------------------------------+
            // | DIFFY_DIFFCONTEXT              | count (VLONG)                  | current x == previous x and current ctx != previous ctx
            // |                                | context (VLONG)                |
            // +--------------------------------+--------------------------------+
            // | x_delta - COMPRESS_OPER        | count (VLONG)                  | Stores x_delta in the byte.  x_delta <= BYTE_COMPRESSED
            // +--------------------------------+--------------------------------+-------------------------------------------------------------------

            if (theCurrent.getX() == thePrevious.getX()) {
                // Same x: only count and possibly context need recording, and the decoder takes x
                // from the previous element.
                if (thePrevious.hasContext()) {
                    if (theCurrent.hasContext()) {
                        if (thePrevious.getContext()==theCurrent.getContext()) {
                            return;
                        }
                        else {
                            writer.writeByte(DIFFY_DIFFCONTEXT);
                            writer.writeVLong(theCurrent.getCount());
                            writer.writeVLong(theCurrent.getContext());
                        }
                    }
                    else {
                        // The previous element had a context but this one does not, so the tag
                        // tells the decoder to build a context-free element rather than keep one.
                        writer.writeByte(DIFFY_NOCONTEXT);
                        writer.writeVLong(theCurrent.getCount());
                    }
                }
                else {
                  // Going from no context to a context writes the context explicitly, reusing the
                  // DIFFY_DIFFCONTEXT tag.
                  if (theCurrent.hasContext()) {
                      writer.writeByte(DIFFY_DIFFCONTEXT);
                      writer.writeVLong(theCurrent.getCount());
                      writer.writeVLong(theCurrent.getContext());
                  }
                  else {
                      return;
                  }
                }
            }
            else {

                // Step in x from the previous element; the decoder adds it back to the previous x.
                final long diff = theCurrent.getX() - thePrevious.getX();

                if (theCurrent.hasContext()) {
                    // A matching context is left out of the record and copied from the previous
                    // element by the decoder's DIFFX_SAMECONTEXT case.
                    if (thePrevious.hasContext()&&(thePrevious.getContext()==theCurrent.getContext())) {
                        writer.writeByte(DIFFX_SAMECONTEXT);
                        writer.writeVLong(diff);
                        writer.writeVLong(theCurrent.getCount());
                    }
                    else {
                        writer.writeByte(DIFFX_DIFFCONTEXT);
                        writer.writeVLong(diff);
                        writer.writeVLong(theCurrent.getCount());
                        writer.writeVLong(theCurrent.getContext());
                    }
                }
                else {
                    // Context-free elements with a step of at most 251 spend no extra bytes on the
                    // delta, which rides in the header byte. For example, step 5 is written as
                    // header -119 followed by the count.
                    if (diff<=BYTE_COMPRESSED) {
                        writer.writeByte(compress((int)diff));
                        writer.writeVLong(theCurrent.getCount());
                    }
                    else {
                        // Larger steps fall back to an explicit tag and a variable-length delta.
                        writer.writeByte(DIFFX_NOCONTEXT);
                        writer.writeVLong(diff);
                        writer.writeVLong(theCurrent.getCount());
                    }
                }
            }
        }

        @Override
        protected UnaryCount decompressFrom(final ByteReader reader, final UnaryCount thePrevious) throws IOException {
            // The header is either one of the five tags or an inline delta; the default branch
            // handles every other value.
            final byte header = reader.readByte();
            switch(header) {
                // Arguments are evaluated left to right, so delta, count and context are read in
                // the order compressTo wrote them.
                case DIFFX_DIFFCONTEXT: {
                    return UnaryCounts.create(thePrevious.getX() + reader.readVLong(),
                                              reader.readVLong(),
                                              reader.readVLong());
                }
                case DIFFX_NOCONTEXT: {
                    return UnaryCounts.create(thePrevious.getX() + reader.readVLong(),
                                              reader.readVLong());
                }
                // Only delta and count are stored; the context is inherited from the previous
                // element.
                case DIFFX_SAMECONTEXT: {
                    return UnaryCounts.create(thePrevious.getX() + reader.readVLong(),
                                              reader.readVLong(),
                                              thePrevious.getContext());

                }
                // x repeats the previous element's; count and the new context follow.
                case DIFFY_DIFFCONTEXT: {
                    return UnaryCounts.create(thePrevious.getX(),
                                              reader.readVLong(),
                                              reader.readVLong());
                }
                case DIFFY_NOCONTEXT: {
                    return UnaryCounts.create(thePrevious.getX(),
                                              reader.readVLong());
                }
                // Inline delta: header -119 decodes to 5, which is added to the previous x.
                default: {
                    return UnaryCounts.create(thePrevious.getX()+decompress(header),
                                              reader.readVLong());

                }
            }
        }
    }

    /**
     * Maps a UnaryCount to a fixed-width key of two unsigned 8-byte fields, context and x. The
     * count is kept outside the key and handed back to read.
     */
    private static class UnaryIO implements AggregateRocksIO<UnaryCount> {

        /**
         * Sets the field order in every key written and read; writeKey and read branch on the same
         * flag, so keys round-trip.
         */
        private final IndexOrder mOrder;

        public UnaryIO(final IndexOrder theOrder) {
            mOrder = theOrder;
        }

        @Override
        public int keySize(final UnaryCount element) throws IOException {
            // Always two 8-byte fields, whatever the element.
            return 16;
        }

        @Override
        public int writeKey(final UnaryCount element,
                            final byte[] key,
                            int offset) throws IOException {

            // The context is encoded even when the element has none, so every key has the same
            // width.
            final long ctxToEncode = element.getContext();

            final long x = element.getX();

            if (mOrder.isContextFirst()) {
                Serializers.UNSIGNED_LONG.serialize(ctxToEncode, key, offset);
                offset += 8;
                Serializers.UNSIGNED_LONG.serialize(x, key, offset);
                offset += 8;
            }
            else {
                Serializers.UNSIGNED_LONG.serialize(x, key, offset);
                offset += 8;
                Serializers.UNSIGNED_LONG.serialize(ctxToEncode, key, offset);
                offset += 8;
            }

            // Returns the position just past the key, which is the starting offset plus 16.
            return offset;
        }

        @Override
        public UnaryCount read(final byte[] elementKey,
                               int keyOffset,
                               int keyLen,
                               final long count,
                               final UnaryCount oldElement) throws IOException {

            final long ctx;
            final long x;

            // Mirrors the field order used by writeKey.
            if (mOrder.isContextFirst()) {
                ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
                keyOffset += 8;
                x = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
            }
            else {
                x = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
                keyOffset += 8;
                ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
            }

            // A mutable old element is overwritten and returned, which avoids an allocation per
            // read; the caller's earlier values in it are lost.
            if (oldElement instanceof MutableUnaryCount) {
                final MutableUnaryCount muc = (MutableUnaryCount)oldElement;
                muc.setCount(count);
                muc.setX(x);
                muc.setContext(ctx);
                return muc;
            }
            else {
                // Otherwise a new mutable element is built from the key fields and the count.
                return UnaryCounts.mutable(x, count, ctx);
            }
        }
    }

}
