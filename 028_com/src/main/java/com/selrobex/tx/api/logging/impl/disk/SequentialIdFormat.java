/*
 * Log format whose records hold only a transaction id, written as one 8-byte long and read back
 * the same way. The single constant V1 pairs header version 1 with a writer and a reader, and
 * writeTo and readFrom only delegate to them.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public enum SequentialIdFormat implements LogFormat<TxIdRecord, DataInput, DataOutput> {
    V1(1, new SequentialIdWriteFormat(), new SequentialIdReadFormat());

    private final transient DataOutputFunnel<TxIdRecord, DataOutput> mWriter;
    private final transient DataInputProcessor<TxIdRecord, DataInput> mReader;
    private final transient LogHeader mHeader;

    private SequentialIdFormat(int theVersion, DataOutputFunnel<TxIdRecord, DataOutput> theWriter, DataInputProcessor<TxIdRecord, DataInput> theReader) {
        mWriter = theWriter;
        mReader = theReader;
        // The header records version 1 together with this constant as its format.
        mHeader = LogHeader.create(theVersion, this);
    }

    @Override
    public void writeTo(TxIdRecord theData, DataOutput theOutput) throws IOException {
        mWriter.funnel(theData, theOutput);
    }

    @Override
    public TxIdRecord readFrom(DataInput theInput) throws IOException {
        return mReader.processInput(theInput);
    }

    @Override
    public LogHeader getHeader() {
        return mHeader;
    }

    @Override
    public String toString() {
        return "Sequential Id Format";
    }

    private static class SequentialIdWriteFormat implements DataOutputFunnel<TxIdRecord, DataOutput> {
        @Override
        public void funnel(TxIdRecord theTxLogRecord, DataOutput theDataOutput) throws IOException {
            // DataOutput writes the long as eight big-endian bytes.
            theDataOutput.writeLong(theTxLogRecord.getId());
        }
    }

    private static class SequentialIdReadFormat implements DataInputProcessor<TxIdRecord, DataInput> {
        /**
         * One record object is reused: every readFrom through V1 overwrites and returns it, so
         * callers must copy the id before reading the next entry.
         */
        private final MutableTxIdRecord mTxIdRecord = new MutableTxIdRecord();

        @Override
        public TxIdRecord processInput(DataInput theDataInput) throws IOException {
            mTxIdRecord.mId = theDataInput.readLong();
            return mTxIdRecord;
        }
    }

    /**
     * Mutable so the reader can refill it in place, while callers see it only as a TxIdRecord.
     */
    private static class MutableTxIdRecord implements TxIdRecord {
        long mId = 0;

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public String toString() {
            return "TxIdRecord{id=" + mId + "}";
        }
    }
}
