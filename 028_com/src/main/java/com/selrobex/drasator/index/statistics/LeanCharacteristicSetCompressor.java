/*
 * Serializes and deserializes LeanCharacteristicSet as two variable-length counters followed by
 * the property multiset and the approximate object multiset, each writing itself. decompressFrom
 * reads the four parts back in the same order into freshly created empty structures, so the write
 * and read sequences must stay aligned.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * Serializer-deserializer for LeanCharacteristicSet, uses variable-length long encoding and serializes statistical structures themselves.
 */
public class LeanCharacteristicSetCompressor extends AbstractCharacteristicSetCompressor<LeanCharacteristicSet> {

    @Override
    protected void compressTo(ByteWriter theWriter, LeanCharacteristicSet theCurrent) throws IOException {
        // The subject count is written first and the statement count second, and decompressFrom
        // reads them back in this order.
        theWriter.writeVLong(theCurrent.distinctSubjects());
        theWriter.writeVLong(theCurrent.statements());
        theCurrent.getPropertyCounts().write(theWriter);
        theCurrent.getApproximateObjectMultiset().write(theWriter);
    }

    @Override
    public int uncompressedSize() {
        // The fixed part of the estimate is added to the default size estimate of the object
        // sketch.
        return 188 + CountMedianMinSketch.getDefaultSizeEstimate();
    }

    @Override
    protected LeanCharacteristicSet decompressFrom(ByteReader theReader, LeanCharacteristicSet thePrevious) throws IOException {
        // The variant that also receives the previous value is passed straight to the superclass.
        return super.decompressFrom(theReader, thePrevious);
    }

    @Override
    protected LeanCharacteristicSet[] array(int theSize) {
        return new LeanCharacteristicSet[theSize];
    }

    @Override
    protected LeanCharacteristicSet decompressFrom(ByteReader theReader) throws IOException {
        long aSubjCount = theReader.readVLong();
        long aStmtCount = theReader.readVLong();
        LongMultiset aProperties = new HPPCLongMultiset();
        // Both structures start empty and are filled by read, which must consume the bytes exactly
        // as write produced them.
        ApproximateLongMultiset aApproxObjectMultiset = CountMedianMinSketch.createEmpty();
        aProperties.read(theReader);
        aApproxObjectMultiset.read(theReader);
        // The constructor takes statements before subjects, which is why the two values read above
        // are passed in swapped order.
        return new LeanCharacteristicSet(aStmtCount, aSubjCount, aProperties, aApproxObjectMultiset);
    }
}
