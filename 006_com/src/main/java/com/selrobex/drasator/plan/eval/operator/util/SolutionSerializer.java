/*
 * Writes a solution as its multiplicity, then its column count, then each column value, and reads
 * them back in that order into a new solution with the multiplicity restored.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.ObjectSerializer;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;

/**
 * <p>Basic serializer for solutions</p>
 *
 */
public final class SolutionSerializer implements ObjectSerializer<Solution> {

    private final int mWidth;
    private final int mSize;

    public SolutionSerializer(int theWidth) {
        mWidth = theWidth;
        // Fixed record size: 4 bytes for the int count, 8 for the multiplicity long and 8 per
        // column. Width 3 gives 4 + 8 + 24 = 36 bytes.
        mSize = 4 + 8  + (mWidth * 8);
    }

    @Override
    public long size() {
        return mSize;
    }

    @Override
    public boolean supportsNull() {
        return false;
    }

    @Override
    public Solution read(final LongByteBuffer theBuf) {
        long aMult = theBuf.readLong();
        // Read order mirrors write, so the long multiplicity must come before the int count.
        int aSize = theBuf.readInt();

        long[] aValues = new long[aSize];

        for (int i = 0; i < aSize; i++) {
            aValues[i] = theBuf.readLong();
        }

        Solution aSoln = Solutions.create(aValues);
        aSoln.setMultiplicity(aMult);

        return aSoln;
    }

    @Override
    public void write(final Solution theObj, final LongByteBuffer theBuf) {
        int aSize = theObj.size();

        theBuf.writeLong(theObj.getMultiplicity());
        theBuf.writeInt(aSize);

        for (int i = 0; i < aSize; i++) {
            theBuf.writeLong(theObj.get(i));
        }
    }
}
