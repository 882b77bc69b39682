/*
 * Converts quads to and from bytes for the on-disk index, always viewing their three components
 * through a QuadTransformer that QuadTransformers picks for an IndexOrder. SortedQuadCompressor
 * delta-encodes each quad against the one before it. A header byte says which component first
 * differs and how the context relates, followed by variable-length longs for that difference, the
 * later components and any new context. UnsortedQuadCompressor passes no predecessor and hands
 * each element to the base class's single-element methods. QuadRocksIO stores a whole quad as a
 * fixed 32-byte key with an empty value, and QuadEncoder decodes 32-byte arrays of four longs back
 * into quads.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.io.IOException;

/**
 * Factory methods for creating {@link DataCompressor}s for working with {@link Quad}s.
 */
public class QuadCompressors {

    /**
     * Writes each quad relative to its predecessor, so it saves space only when neighbouring quads
     * share leading components. The decoder must be given the same predecessor that the encoder
     * was given.
     */
    static class SortedQuadCompressor extends QuadCompressor implements SortedDataCompressor<Quad> {

        /**
         * Header bytes -118 down to -128 name eleven record layouts, and the decoder treats any
         * other header byte as a one-byte z difference, so these values must stay apart from every
         * output of compress.
         */
        private static final byte DIFF_NOCONTEXT  = (byte)-118;
        private static final byte DIFF_CONTEXT    = (byte)-119;
        private static final byte DIFFZ_SAMECONTEXT = (byte)-120;
        private static final byte DIFFZ_DIFFCONTEXT = (byte)-121;
        private static final byte DIFFZ_NOCONTEXT = (byte)-122;
        private static final byte DIFFY_SAMECONTEXT = (byte)-123;
        private static final byte DIFFY_DIFFCONTEXT = (byte)-124;
        private static final byte DIFFY_NOCONTEXT = (byte)-125;
        private static final byte DIFFX_SAMECONTEXT = (byte)-126;
        private static final byte DIFFX_DIFFCONTEXT = (byte)-127;
        private static final byte DIFFX_NOCONTEXT = (byte)-128;

        // a z difference of at most BYTE_COMPRESSED without context is written as a single byte,
        // shifted by COMPRESS_OPER so it stays above the header bytes in
        // [Byte.MIN_VALUE, DIFF_NOCONTEXT] that mark the other compression types
        private static final int BYTE_COMPRESSED = 245;
        private static final int COMPRESS_OPER   = 118;

        protected SortedQuadCompressor(final QuadTransformer theTransformer) {
            super(theTransformer);
        }

        @Override
        public int compressedMinSize() {
            return 3;
        }

        /**
         * Shifts a z difference into one byte. For example 10 becomes 10 - 118 = -108, and the
         * range 1 to 245 maps to -117 through 127, all above the header bytes.
         */
        private byte compress(int theNumber) {
            return (byte) (theNumber - COMPRESS_OPER);
        }

        /**
         * Inverse of compress, used by the decoder's fallback case: -108 + 118 gives back 10.
         */
        private int decompress(byte theNumber) {
            return theNumber + COMPRESS_OPER;
        }

        /**
         * Picks the layout by the first of x, y and z that differs from the previous quad. That
         * component is stored as a difference from the previous value, and every component after
         * it is stored as its full value.
         */
        @Override
        protected void compressTo(final ByteWriter writer, final Quad thePrevious, final Quad theCurrent) throws IOException {
            if (x(theCurrent) == x(thePrevious)) {
                if (y(theCurrent) == y(thePrevious)) {
                    if (z(theCurrent) == z(thePrevious)) {
                        // All three components match, so at most the context has changed.
                        if (thePrevious.hasContext()) {
                            if (theCurrent.hasContext()) {
                                if (thePrevious.getContext() == theCurrent.getContext()) {
                                    // Same components and same context, so nothing is written for
                                    // this quad.
                                    return;
                                }

                                writer.writeByte(DIFF_CONTEXT);
                                writer.writeVLong(theCurrent.getContext());
                            }
                            else {
                                // The previous quad had a context and this one has none, and the
                                // header alone records that.
                                writer.writeByte(DIFF_NOCONTEXT);
                            }
                        }
                        else {
                            // If neither quad has a context the two are equal and nothing is
                            // written; otherwise the new context is written in full.
                            if (!theCurrent.hasContext()) {
                                // duplicate
                                return;
                            }

                            writer.writeByte(DIFF_CONTEXT);
                            writer.writeVLong(theCurrent.getContext());
                        }
                    }
                    else {
                        // Only z changed. The difference is written as a variable-length long or,
                        // when possible, packed into the header byte itself.
                        long diff = z(theCurrent) - z(thePrevious);
                        if (theCurrent.hasContext()) {
                            // The context can be left out only when both quads have one and the
                            // values are equal; in every other case where the current quad has a
                            // context, it is written after the difference.
                            if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext())
                            {
                                writer.writeByte(DIFFZ_SAMECONTEXT);
                                writer.writeVLong(diff);
                                return;
                            }
                            writer.writeByte(DIFFZ_DIFFCONTEXT);
                            writer.writeVLong(diff);
                            writer.writeVLong(theCurrent.getContext());
                        }
                        else if (diff <= BYTE_COMPRESSED) {
                            writer.writeByte(compress((int)diff));
                        }
                        else {
                            writer.writeByte(DIFFZ_NOCONTEXT);
                            writer.writeVLong(diff);
                        }
                    }
                }
                else {
                    // y differs, so z is written as its full value after the y difference, and the
                    // context follows only in the DIFFY_DIFFCONTEXT layout.
                    long diff = y(theCurrent) - y(thePrevious);
                    if (theCurrent.hasContext()) {
                        if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext())
                        {
                            //diff y, same c
                            writer.writeByte(DIFFY_SAMECONTEXT);
                            writer.writeVLong(diff);
                            writer.writeVLong(z(theCurrent));
                            return;
                        }
                        writer.writeByte(DIFFY_DIFFCONTEXT);
                        writer.writeVLong(diff);
                        writer.writeVLong(z(theCurrent));
                        writer.writeVLong(theCurrent.getContext());
                    }
                    else {
                        writer.writeByte(DIFFY_NOCONTEXT);
                        writer.writeVLong(diff);
                        writer.writeVLong(z(theCurrent));
                    }
                }
            }
            else {
                // x differs, so the x difference is followed by the full y and z values, with the
                // context added only for DIFFX_DIFFCONTEXT.
                long diff = x(theCurrent) - x(thePrevious);
                if (theCurrent.hasContext()) {
                    if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext())
                    {
                        writer.writeByte(DIFFX_SAMECONTEXT);
                        writer.writeVLong(diff);
                        writer.writeVLong(y(theCurrent));
                        writer.writeVLong(z(theCurrent));
                        return;
                    }
                    writer.writeByte(DIFFX_DIFFCONTEXT);
                    writer.writeVLong(diff);
                    writer.writeVLong(y(theCurrent));
                    writer.writeVLong(z(theCurrent));
                    writer.writeVLong(theCurrent.getContext());

                }
                else {
                    writer.writeByte(DIFFX_NOCONTEXT);
                    writer.writeVLong(diff);
                    writer.writeVLong(y(theCurrent));
                    writer.writeVLong(z(theCurrent));
                }
            }
        }

        /**
         * Reads one header byte and rebuilds the quad from the previous one. The SAMECONTEXT
         * layouts copy the previous quad's context, and the NOCONTEXT layouts build a quad without
         * one.
         */
        @Override
        protected Quad decompressFrom(final ByteReader reader, Quad thePrevious) throws IOException {
            byte header = reader.readByte();
            switch (header) {
                case DIFF_CONTEXT:
                    return quad(x(thePrevious), y(thePrevious), z(thePrevious), reader.readVLong());
                case DIFF_NOCONTEXT:
                    return quad(x(thePrevious), y(thePrevious), z(thePrevious));
                case DIFFZ_DIFFCONTEXT:
                    // Java evaluates arguments left to right, so the readVLong calls consume
                    // fields in the order compressTo wrote them: the difference first, the context
                    // last.
                    return quad(x(thePrevious), y(thePrevious), z(thePrevious) + reader.readVLong(), reader.readVLong());
                case DIFFZ_SAMECONTEXT:
                    return quad(x(thePrevious), y(thePrevious), z(thePrevious) + reader.readVLong(), thePrevious.getContext());
                case DIFFZ_NOCONTEXT:
                    return quad(x(thePrevious), y(thePrevious), z(thePrevious) + reader.readVLong());
                case DIFFY_DIFFCONTEXT:
                    return quad(x(thePrevious), y(thePrevious) + reader.readVLong(), reader.readVLong(), reader.readVLong());
                case DIFFY_SAMECONTEXT:
                    return quad(x(thePrevious), y(thePrevious) + reader.readVLong(), reader.readVLong(), thePrevious.getContext());
                case DIFFY_NOCONTEXT:
                    return quad(x(thePrevious), y(thePrevious) + reader.readVLong(), reader.readVLong());
                case DIFFX_DIFFCONTEXT:
                    return quad(x(thePrevious) + reader.readVLong(), reader.readVLong(), reader.readVLong(), reader.readVLong());
                case DIFFX_SAMECONTEXT:
                    return quad(x(thePrevious) + reader.readVLong(), reader.readVLong(), reader.readVLong(), thePrevious.getContext());
                case DIFFX_NOCONTEXT:
                    return quad(x(thePrevious) + reader.readVLong(), reader.readVLong(), reader.readVLong());
            }

            // A header matching no layout constant is the one-byte z difference written by
            // compressTo, and it yields a quad without a context.
            return quad(x(thePrevious), y(thePrevious), z(thePrevious) + decompress(header));
        }
    }

    /**
     * Ignores the previous quad in both directions and delegates to the base class's forms that
     * take only the current element, so each record stands alone.
     */
    static class UnsortedQuadCompressor extends QuadCompressor implements UnsortedDataCompressor<Quad> {

        protected UnsortedQuadCompressor(final QuadTransformer theTransformer) {
            super(theTransformer);
        }

        @Override
        protected void compressTo(final ByteWriter writer, final Quad thePrevious, final Quad theCurrent) throws IOException {
            compressTo(writer, theCurrent);
        }

        @Override
        protected Quad decompressFrom(final ByteReader reader, final Quad thePrevious) throws IOException {
            return decompressFrom(reader);
        }
    }

    private QuadCompressors() {
    }

    /**
     * Return a {@link com.selrobex.drasator.index.disk.compression.DataCompressor} for compressing/decompressing sorted Quads stored in the provided IndexOrder
     *
     * @param theOrder the IndexOrder to compress/decompress in
     * @return the compressor
     */
    public static SortedDataCompressor<Quad> sorted(final IndexOrder theOrder) {
        // getTransformer throws a RuntimeException for an IndexOrder it does not map.
        QuadTransformer aTransformer = QuadTransformers.getTransformer(theOrder);
        return sorted(aTransformer);
    }

    /**
     * Return a {@link com.selrobex.drasator.index.disk.compression.DataCompressor} for compressing/decompressing unsorted Quads stored in the provided IndexOrder
     *
     * @param theOrder the IndexOrder to compress/decompress in
     * @return the compressor
     */
    public static UnsortedDataCompressor<Quad> unsorted(final IndexOrder theOrder) {
        QuadTransformer aTransformer = QuadTransformers.getTransformer(theOrder);
        return unsorted(aTransformer);
    }

    /**
     * Return a {@link com.selrobex.drasator.index.disk.compression.DataCompressor} for compressing/decompressing
     * unsorted Quads in the {@code QuadTransformer} depicted by {@code theTransformers}
     *
     * @param theTransformer the transformers used for ordering quads
     * @return the compressors
     */
    public static UnsortedDataCompressor<Quad> unsorted(final QuadTransformer theTransformer) {
        return new UnsortedQuadCompressor(theTransformer);
    }

    /**
     * Return a {@link com.selrobex.drasator.index.disk.compression.DataCompressor} for compressing/decompressing
     * sorted Quads in the {@code QuadTransformer} depicted by {@code theTransformers}
     *
     * @param theTransformer the transformers used for ordering quads
     * @return the compressors
     */
    public static SortedDataCompressor<Quad> sorted(final QuadTransformer theTransformer) {
        return new SortedQuadCompressor(theTransformer);
    }


    /**
     * Create a {@link com.selrobex.drasator.index.disk.rocks.RocksIO} for Quads
     *
     */
    public static RocksIO<Quad> io(IndexOrder theOrder) {
        // Built with the transformer that getTransformer picks for theOrder. The order also
        // decides whether the context sits first or last in the key.
        return new QuadRocksIO(theOrder, QuadTransformers.getTransformer(theOrder));
    }

    /**
     * Create an {@link com.selrobex.drasator.index.disk.rocks.Encoder} for Quads
     *
     */
    public static Encoder<Quad> encoder(IndexOrder theOrder) {
        return new QuadEncoder(theOrder, QuadTransformers.getTransformer(theOrder));
    }


    /**
     * Decodes 32-byte arrays of four longs (x, y, z and the context, with the context first or
     * last according to the IndexOrder) into quads. Each stored long is turned back into a signed
     * value with toSignedBigEndian.
     */
    private static class QuadEncoder implements Encoder<Quad> {
        private final IndexOrder mIndexOrder;
        private final QuadTransformer mTransformer;

        public QuadEncoder(final IndexOrder theIndexOrder, final QuadTransformer theTransformer) {
            mIndexOrder = theIndexOrder;
            mTransformer = theTransformer;
        }

        @Override
        public Quad decode(final byte[] source) {
            // A context that decodes to -1 is taken to mean no context, and the three-argument
            // create is used.
            long ctx = -1;

            int kOff = 0;
            // Context-first orders put the context in bytes 0 to 7 and x, y, z at offsets 8, 16
            // and 24. Other orders put x, y, z at 0, 8 and 16 and the context at 24.
            if (mIndexOrder.isContextFirst()) {
                ctx = toSignedBigEndian(Serializers.LITTLE_LONG.deserialize(source, kOff));
                kOff += 8;
            }
            long x = toSignedBigEndian(Serializers.LITTLE_LONG.deserialize(source, kOff));
            kOff += 8;
            long y = toSignedBigEndian(Serializers.LITTLE_LONG.deserialize(source, kOff));
            kOff += 8;
            long z = toSignedBigEndian(Serializers.LITTLE_LONG.deserialize(source, kOff));
            kOff += 8;

            if (!mIndexOrder.isContextFirst()) {
                ctx = toSignedBigEndian(Serializers.LITTLE_LONG.deserialize(source, kOff));
            }

            if (ctx == -1) {
                return mTransformer.create(x, y, z);
            }
            else {
                return mTransformer.create(x, y, z, ctx);
            }
        }

        @Override
        public int maxEncodedSize() {
            return 32;
        }

        /**
         * Math.abs(Long.MIN_VALUE) overflows back to Long.MIN_VALUE, so adding or subtracting MIN
         * flips only the sign bit.
         */
        private static final long MIN = Math.abs(Long.MIN_VALUE);

        /**
         * Puts the user long value into the lexicographic ordering of unadjusted
         * Ids. Negative ids will be in the first half of the ordering and positive
         * ones in the second half. Equivalently, the MSB is flipped.
         */
        private long toUnsignedLittleEndian(long val) {
            return Long.reverseBytes(val + MIN);
        }

        /**
         * Returns user long value from within the unadjusted ordering by reversing
         * the bytes and flipping the MSB back.
         */
        private long toSignedBigEndian(long val) {
            // Example: bytes that reverse to 0x8000000000000005 give 0x8000000000000005 - MIN = 5,
            // and bytes that reverse to 0 give Long.MIN_VALUE.
            return Long.reverseBytes(val) - MIN;
        }
    }


    /**
     * Maps a quad to a key/value pair in which the key holds all the data and the value is empty.
     * read reverses writeKey using the same IndexOrder layout.
     */
    private static class QuadRocksIO implements RocksIO<Quad> {
        private static final byte[] EMPTY_ARRAY = new byte[0];
        private QuadTransformer mTransformer;
        private final IndexOrder mIndexOrder;

        QuadRocksIO(final IndexOrder theIndexOrder, final QuadTransformer theTransformer) {
            mTransformer = theTransformer;
            mIndexOrder = theIndexOrder;
        }

        @Override
        public byte[] writeValue(final Quad element) throws IOException {
            // The value is always empty because read takes everything from the key.
            return EMPTY_ARRAY;
        }

        @Override
        public Quad read(final byte[] elementKey, final int keyOffset, final int keyLen, final byte[] elementValue, final int valueOffset, final int valueLen) throws IOException {

            // -1 stands for no context. writeKey writes -1 for quads without one, so such keys
            // come back as three-component quads.
            long ctx = -1;

            int kOff = keyOffset;
            if (mIndexOrder.isContextFirst()) {
                ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, kOff);
                kOff += 8;
            }
            long x = Serializers.UNSIGNED_LONG.deserialize(elementKey, kOff);
            kOff += 8;
            long y = Serializers.UNSIGNED_LONG.deserialize(elementKey, kOff);
            kOff += 8;
            long z = Serializers.UNSIGNED_LONG.deserialize(elementKey, kOff);
            kOff += 8;

            if (!mIndexOrder.isContextFirst()) {
                ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, kOff);
            }

            if (ctx == -1) {
                return mTransformer.create(x, y, z);
            }
            else {
                return mTransformer.create(x, y, z, ctx);
            }
        }

        @Override
        public int keySize(final Quad element) throws IOException {
            // Always four 8-byte longs for the context, x, y and z, whether or not the quad has a
            // context.
            return 32;
        }

        @Override
        public int writeKey(final Quad element, final byte[] key, final int offset) throws IOException {
            // A quad without a context is stored with -1 in the context slot, so the key keeps its
            // fixed 32-byte size.
            long ctx = -1;
            if (element.hasContext()) {
                ctx = element.getContext();
            }
            // Components are taken through the transformer, so the key follows the IndexOrder's
            // component order, which read undoes with create.
            long x = mTransformer.getX(element);
            long y = mTransformer.getY(element);
            long z = mTransformer.getZ(element);

            int kOff = offset;
            // The context goes first or last according to the IndexOrder, and read must use the
            // same rule to find the fields.
            if (mIndexOrder.isContextFirst()) {
                Serializers.UNSIGNED_LONG.serialize(ctx, key, kOff);
                kOff += 8;
            }
            Serializers.UNSIGNED_LONG.serialize(x, key, kOff);
            kOff += 8;
            Serializers.UNSIGNED_LONG.serialize(y, key, kOff);
            kOff += 8;
            Serializers.UNSIGNED_LONG.serialize(z, key, kOff);
            kOff += 8;

            if (!mIndexOrder.isContextFirst()) {
                Serializers.UNSIGNED_LONG.serialize(ctx, key, kOff);
                kOff += 8;
            }

            // Returns the offset just past the key, which is always offset + 32.
            return kOff;
        }

        @Override
        public int writeValue(final Quad element, final byte[] key, final int offset) throws IOException {
            // No value bytes are written, so the offset comes back unchanged, matching a valueSize
            // of 0.
            return offset;
        }

        @Override
        public int valueSize(final Quad element) throws IOException {
            return 0;
        }
    }


}
