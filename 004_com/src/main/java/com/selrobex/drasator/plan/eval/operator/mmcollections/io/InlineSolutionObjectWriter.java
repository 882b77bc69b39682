/*
 * Serializes each solution as its SolutionIO form followed by sort data for the configured order
 * fields. write hands the solution and the shared mByteWriter to mSolutionIO.readFrom, then
 * serializeOrderedValues appends an eight-byte inlined key for the first order field and, for
 * every order field, the solution's long for that variable, an int length and the serialized value
 * bytes. All output passes through mByteWriter, whose destination setByteWriter sets, so that call
 * has to come before any write.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.BytewiseValueSerializer;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.BigEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LittleEndianLongInliner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline.LongInliner;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class InlineSolutionObjectWriter implements ObjectWriter<Solution> {
    private final LongInliner mLongInliner;
    private final List<OrderBy> mOrderedFields;
    private final ValueSerializer mValueSerializer;
    private final SolutionIO<Solution> mSolutionIO;
    private final MappingDictionary mMappingDictionary;
    private final InlinedSolutionByteWriter mByteWriter;
    /**
     * Values whose serialized size is above this many bytes (default 1024, read from a system
     * property) are not written in full when the order expression is a plain variable.
     */
    private static final int INLINING_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.mm.comparator.inline_limit", 1024);

    InlineSolutionObjectWriter(final MappingDictionary theMappings,
                               final List<OrderBy> theOrderedFields,
                               final SolutionIO<Solution> theSolutionIO) {
        mSolutionIO = theSolutionIO;
        mMappingDictionary = theMappings;
        mOrderedFields = theOrderedFields;
        mValueSerializer = new BytewiseValueSerializer();
        mByteWriter = new InlinedSolutionByteWriter();
        // Chosen by the platform's byte order; each inliner's read methods expect the eight
        // inlined bytes to be loaded as one long in that order.
        mLongInliner = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN
                ? new BigEndianLongInliner()
                : new LittleEndianLongInliner();
    }

    /**
     * Only plain variable expressions map to a stored value, the solution's long for that
     * variable; computed expressions get Utilities.DUMMY_INDEX instead.
     */
    private long getSolutionValue(Solution theSolution, OrderBy aOrderBy) {

        if (aOrderBy.getExpression() instanceof Variable) {
            int aVar = ((Variable) aOrderBy.getExpression()).getName();
            return theSolution.get(aVar);
        } else {
            return Utilities.DUMMY_INDEX;
        }
    }

    private void serializeOrderedValues(final Solution theSolution) throws IOException {
        int aSize = mOrderedFields.size();

        // With no order fields the record gets eight zero bytes in place of the inlined key and
        // nothing more.
        if (aSize == 0) {
            mLongInliner.inlineNoValue(mByteWriter);
            return;
        }

        ValueSolution aValueSolution = new ValueSolution();
        aValueSolution.set(theSolution, mMappingDictionary);
        // Only the first order field gets the fixed eight-byte inlined key, written once before
        // the loop; its expression is evaluated again inside the loop.
        mLongInliner.inlineArgumentLong(mOrderedFields.get(0), aValueSolution, mByteWriter);
        // Example layout for two fields: key (8 bytes), long0, int len0, bytes0, long1, int len1,
        // bytes1.
        for (int aIndex = 0; aIndex < aSize; aIndex++) {
            OrderBy aOrderBy = mOrderedFields.get(aIndex);
            ValueOrError aValueOrError = aOrderBy.getExpression().evaluate(aValueSolution);
                mByteWriter.writeLong(getSolutionValue(theSolution, aOrderBy));

            // An evaluation error is written as length 0 with no value bytes after it.
            if (aValueOrError.isError()) {
                mByteWriter.writeInt(0);
            } else {
                Value aValue = aValueOrError.value();
                // Oversized values of variables get the length marker DUMMY_INDEX and no bytes;
                // values of computed expressions are written in full whatever their size.
                if (mValueSerializer.sizeOf(aValue) > INLINING_THRESHOLD &&
                        aOrderBy.getExpression() instanceof Variable) {
                    mByteWriter.writeInt(Utilities.DUMMY_INDEX);
                } else {
                    mByteWriter.writeInt(mValueSerializer.sizeOf(aValue));
                    mValueSerializer.write(aValue, mByteWriter);
                }
            }
        }
    }

    private void serializeValues(Solution theSolution) {
        try {
            mSolutionIO.readFrom(mByteWriter, theSolution);
            serializeOrderedValues(theSolution);
        } catch (IOException e) {
            // The IOException is passed to Utilities.rethrow; the throw keyword lets the compiler
            // see that this branch ends.
            throw Utilities.rethrow(e);
        }
    }


    void setByteWriter(final ByteWriter theByteWriter) {
        // Every write goes through mByteWriter, so the writer given here receives all output from
        // then on.
        mByteWriter.setSourceWriter(theByteWriter);
    }

    @Override
    public void write(Solution theElement) throws IOException {
        serializeValues(theElement);
    }

    @Override
    public void flush() {
    }

    public void write(Iterable<Solution> theElements) throws IOException {
        write(theElements.iterator());
    }

    /**
     * Writes the remaining elements one at a time in iterator order, with no flush afterwards.
     */
    public void write(Iterator<Solution> theElements) throws IOException {
       while (theElements.hasNext()) {
            write(theElements.next());
       }
    }
}
