/*
 * Serializes each Solution into a ByteWriter together with the values it is ordered by. The record
 * begins with whatever mSolutionIO emits for the solution. Next comes an inlined long for the
 * first ordering expression. Then, for every ordered field, there is an id, an int length slot and
 * possibly the serialized value. All output goes through one InlinedSolutionByteWriter wrapper
 * whose target is supplied by setByteWriter, so that call must precede any write.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.memory.BytewiseValueSerializer;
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

/**
 * Allows to write solution variables along with the ordered values
 */
public class InlineSolutionObjectWriter implements ObjectWriter<Solution> {

    /**
     * Upper bound, in serialized bytes, for writing an ordered variable's value in full. It is set
     * by the property com.drasator.mm.comparator.inline_limit and defaults to 1024.
     */
    private static final int INLINING_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.mm.comparator.inline_limit", 1024);

    private final LongInliner mLongInliner;
    private final List<OrderBy> mOrderedFields;
    private final BytewiseValueSerializer mValueSerializer;
    private final SolutionIO<Solution> mSolutionIO;
    private final MappingDictionary mMappingDictionary;
    /**
     * Created with no target; setByteWriter swaps the target in, and writes made before that call
     * reach a null target.
     */
    private final InlinedSolutionByteWriter mByteWriter;

    InlineSolutionObjectWriter(MappingDictionary theMappings,
                               List<OrderBy> theOrderedFields,
                               SolutionIO<Solution> theSolutionIO) {
        this.mSolutionIO = theSolutionIO;
        this.mMappingDictionary = theMappings;
        this.mOrderedFields = theOrderedFields;
        this.mValueSerializer = new BytewiseValueSerializer();
        this.mByteWriter = new InlinedSolutionByteWriter();
        this.mLongInliner = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? new BigEndianLongInliner() : new LittleEndianLongInliner();
    }

    /**
     * Returns the id bound to the variable when the ordering expression is a plain Variable, and
     * DUMMY_INDEX for any other expression, which has no single binding to point to.
     */
    private long getSolutionValue(Solution theSolution, OrderBy aOrderBy) {
        if (aOrderBy.getExpression() instanceof Variable) {
            int aVar = ((Variable) aOrderBy.getExpression()).getName();
            return theSolution.get(aVar);
        }
        return Utilities.DUMMY_INDEX;
    }

    private void serializeOrderedValues(Solution theSolution) throws IOException {
        int aSize = mOrderedFields.size();
        // With no ordered fields only the inliner's no-value marker is written, and no per-field
        // entries follow.
        if (aSize == 0) {
            mLongInliner.inlineNoValue(this.mByteWriter);
            return;
        }
        // Turns the id-based solution into values through the mapping dictionary so expressions
        // can be evaluated; built once and reused for every field.
        ValueSolution aValueSolution = new ValueSolution();
        aValueSolution.set(theSolution, this.mMappingDictionary);
        // Only the first ordering expression gets the inlined long, written before the per-field
        // entries.
        mLongInliner.inlineArgumentLong(this.mOrderedFields.get(0), aValueSolution, this.mByteWriter);
        for (int aIndex = 0; aIndex < aSize; aIndex++) {
            OrderBy aOrderBy = this.mOrderedFields.get(aIndex);
            ValueOrError aValueOrError = aOrderBy.getExpression().evaluate(aValueSolution);
            // Each entry starts with the raw id, or DUMMY_INDEX, as a long; an int length slot
            // follows.
            this.mByteWriter.writeLong(getSolutionValue(theSolution, aOrderBy));
            if (aValueOrError.isError()) {
                // An evaluation error is written as length 0 with no value bytes.
                this.mByteWriter.writeInt(0);
            } else {
                Value aValue = aValueOrError.value();
                // A Variable whose value serializes to more than INLINING_THRESHOLD bytes gets
                // DUMMY_INDEX in the length slot and no value bytes, leaving the id above as its
                // only record. Other expressions are always written in full, since their id slot
                // holds DUMMY_INDEX. Example with the default 1024: a 2000-byte value of a
                // variable gives id + DUMMY_INDEX, while a 500-byte value gives id + 500 + 500
                // bytes.
                if (this.mValueSerializer.sizeOf(aValue) > INLINING_THRESHOLD &&
                        aOrderBy.getExpression() instanceof Variable) {
                    this.mByteWriter.writeInt(Utilities.DUMMY_INDEX);
                } else {
                    this.mByteWriter.writeInt(this.mValueSerializer.sizeOf(aValue));
                    this.mValueSerializer.write(aValue, this.mByteWriter);
                }
            }
        }
    }

    private void serializeValues(Solution theSolution) {
        try {
            // The solution's own encoding precedes the ordered-value block, so a reader must
            // consume it first.
            this.mSolutionIO.readFrom(this.mByteWriter, theSolution);
            serializeOrderedValues(theSolution);
        } catch (IOException e) {
            // The IOException is handed to Utilities.rethrow and its result is thrown.
            throw Utilities.rethrow(e);
        }
    }

    void setByteWriter(ByteWriter theByteWriter) {
        this.mByteWriter.setSourceWriter(theByteWriter);
    }

    @Override
    public void write(Solution theElement) throws IOException {
        serializeValues(theElement);
    }

    public void write(Iterable<Solution> theElements) throws IOException {
        write(theElements.iterator());
    }

    /**
     * Writes one record per element in iteration order, stopping at the first exception.
     */
    public void write(Iterator<Solution> theElements) throws IOException {
        while (theElements.hasNext()) {
            write(theElements.next());
        }
    }

    /**
     * Every write is forwarded straight to the target writer, so there is nothing held here to
     * flush.
     */
    @Override
    public void flush() {
    }
}
