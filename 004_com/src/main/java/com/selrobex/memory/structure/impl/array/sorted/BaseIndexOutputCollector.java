/*
 * Wraps another output collector: each element is passed on to it, and the element's starting
 * offset is then written as a long to an index writer. The running offset is kept in
 * mCurrentOffset, which subclasses can read and reset sets back to zero.
 */
package com.selrobex.memory.structure.impl.array.sorted;

import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public abstract class BaseIndexOutputCollector implements ConventionalOutputCollector<TapeElementInput> {
    protected long mCurrentOffset;
    protected final FileWriter mIndexWriter;
    private final OperationTracker mOperationTracker;
    private final ConventionalOutputCollector<TapeElementInput> mBaseCollector;

    public BaseIndexOutputCollector(ConventionalOutputCollector<TapeElementInput> theBaseCollector,
                                    FileWriter theIndexWriter,
                                    OperationTracker theOperationTracker) {
        mIndexWriter = theIndexWriter;
        mBaseCollector = theBaseCollector;
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
    }

    @Override
    public void collect(TapeElementInput theTapeElementInput) {
        mOperationTracker.onNext(OperationType.SPILLING);
        mBaseCollector.collect(theTapeElementInput);
        try {
            collectIndex(theTapeElementInput);
        } catch (IOException theE) {
            // collect cannot declare IOException, so the failure goes through Utilities.rethrow
            // and the offset is not advanced.
            throw Utilities.rethrow(theE);
        }
        // The offset advances by the element length plus 8, after the index write, so each entry
        // holds a start: lengths 10 then 20 give entries 0 and 18, leaving 46.
        mCurrentOffset += theTapeElementInput.getElementLength() + 8L;
    }

    @Override
    public void reset() {
        mCurrentOffset = 0;
    }

    protected void collectIndex(TapeElementInput theTapeElementInput) throws IOException {
        // Together with the call in collect, the tracker is notified twice per element unless a
        // subclass overrides this.
        mOperationTracker.onNext(OperationType.SPILLING);
        mIndexWriter.writeLong(mCurrentOffset);
    }
}
