package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteWriter;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>An extension of {@link LeanCharacteristicSetCompressor} that restricts the maximum size of Characteristic Set to be serialized</p>
 *
 */
public final class RestrictedCharacteristicSetCompressor extends LeanCharacteristicSetCompressor {

    /**
     * Above this many distinct properties, only the most frequent ones are written.
     */
    private static final int MAX_PROPERTY_MAP_SIZE = 100;

    /**
     * The value is a fixed upper bound rather than a measured size; uncompressedSize reports this
     * same value for every set.
     */
    public static int characteristicSetSizeUpperBound() {
        return 1628 + CountMedianMinSketch.getDefaultSizeEstimate();
    }

    @Override
    public int uncompressedSize() {
        return characteristicSetSizeUpperBound();
    }

    @Override
    protected void compressTo(final ByteWriter writer, final LeanCharacteristicSet theCurrent) throws IOException {

        writer.writeVLong(theCurrent.distinctSubjects());
        writer.writeVLong(theCurrent.statements());
        writePropertyCounts(writer, theCurrent.getPropertyCounts(), MAX_PROPERTY_MAP_SIZE);
        theCurrent.getApproximateObjectMultiset().write(writer);
    }

    /**
     * Prunes input set of properties to a given threshold and writes it onto the writer just like {@link LongMultiset#write(ByteWriter)} does.
     * If input multiset size does not exceed threshold, no pruning will be done.
     */
    private void writePropertyCounts(final ByteWriter theWriter, final LongMultiset thePropertyCounts, final int theMaxSize) throws IOException {
        if (thePropertyCounts.size() <= theMaxSize) {
            thePropertyCounts.write(theWriter);
        } else {
            long[][] aPairs = new long[thePropertyCounts.size()][];
            int aIndex = 0;
            for (long aProperty : thePropertyCounts.elements()) {
                aPairs[aIndex] = new long[2];
                aPairs[aIndex][0] = aProperty;
                aPairs[aIndex][1] = thePropertyCounts.count(aProperty);
                aIndex++;
            }
            // Sorting by count, highest first, means the first theMaxSize entries are the most
            // frequent properties. The order among properties with equal counts is not defined.
            Arrays.sort(aPairs, /*descending order*/ (theFirst, theSecond) -> -1 * Longs.compare(theFirst[1], theSecond[1]));

            // The pruned layout matches LongMultiset.write: an entry count, its error-detection
            // code, then property and count pairs. The written count is theMaxSize, not the
            // original size.
            theWriter.writeVInt(theMaxSize);
            theWriter.writeInt(ErrorDetection.code(theMaxSize));
            for (int i = 0; i < theMaxSize; i++) {
                theWriter.writeVLong(aPairs[i][0]);
                theWriter.writeVLong(aPairs[i][1]);
            }
        }
    }

}
