/*
 * Defines two versions of the binary record format for sequential transaction id records. Each
 * version pairs a writer, a reader and a header holding its version number. writeTo and readFrom
 * just delegate to that pair, so records must be read with the same version that wrote them.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

/**
 * The log format for sequential transaction id records.
 * <p/>
 * <pre>
 * <code>
 * V1 record: id (long)
 * V2 record: id (long), index (long), txId (UUID as two longs, most then least significant bits)
 * </code>
 * </pre>
 */
public enum SequentialIdFormat implements LogFormat<TxIdRecord, DataInput, DataOutput> {

    /**
     * V1 writes only the id, 8 bytes per record, so the index and transaction UUID do not survive
     * a write and read.
     */
    V1(1, new SequentialIdWriteFormat(), new SequentialIdReadFormat()),
    
    /**
     * V2 writes four longs, 32 bytes per record: id, index, then the UUID's two halves.
     */
    V2(2, new FullRecordSequentialIdWriteFormat(), new FullRecordSequentialIdReadFormat());

    private final transient DataOutputFunnel<TxIdRecord, DataOutput> mWriter;

    private final transient DataInputProcessor<TxIdRecord, DataInput> mReader;

    private final transient LogHeader mHeader;

    /**
     * Unlike ReusePayloadLogFormat, the constructor takes the writer before the reader;
     * LogHeader.create runs after both fields are set.
     */
    SequentialIdFormat(int theVersion, DataOutputFunnel<TxIdRecord, DataOutput> theWriter, DataInputProcessor<TxIdRecord, DataInput> theReader) {
        mWriter = theWriter;
        mReader = theReader;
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

    public String toString() {
        return "Sequential Id Format";
    }

    private static class SequentialIdWriteFormat implements DataOutputFunnel<TxIdRecord, DataOutput> {

        @Override
        public void funnel(TxIdRecord theTxLogRecord, DataOutput theDataOutput) throws IOException {
            theDataOutput.writeLong(theTxLogRecord.getId());
        }
    }

    private static class SequentialIdReadFormat implements DataInputProcessor<TxIdRecord, DataInput> {

        @Override
        public TxIdRecord processInput(DataInput theDataInput) throws IOException {
            long aId = theDataInput.readLong();

            // V1 stores neither index nor UUID, so getIndex returns 0 and getTxId returns null on
            // these records.
            return new ImmutableTxIdRecord(aId, 0, null);
        }
    }
    
    private static class FullRecordSequentialIdWriteFormat implements DataOutputFunnel<TxIdRecord, DataOutput> {
        @Override
        public void funnel(TxIdRecord theTxLogRecord, DataOutput theDataOutput) throws IOException {
            theDataOutput.writeLong(theTxLogRecord.getId());
            theDataOutput.writeLong(theTxLogRecord.getIndex());
            // getTxId must not be null here, or getMostSignificantBits throws
            // NullPointerException; a record read through V1 therefore can't be written with V2.
            theDataOutput.writeLong(theTxLogRecord.getTxId().getMostSignificantBits());
            theDataOutput.writeLong(theTxLogRecord.getTxId().getLeastSignificantBits());
        }
    }

    private static class FullRecordSequentialIdReadFormat implements DataInputProcessor<TxIdRecord, DataInput> {

        @Override
        public TxIdRecord processInput(DataInput theDataInput) throws IOException {
            long aId = theDataInput.readLong();
            long aIdx = theDataInput.readLong();
            // Java evaluates constructor arguments left to right, so the first long read becomes
            // the most significant bits, matching the writer's order.
            UUID aTxId = new UUID(theDataInput.readLong(), theDataInput.readLong());

            return new ImmutableTxIdRecord(aId, aIdx, aTxId);
        }
    }
}
