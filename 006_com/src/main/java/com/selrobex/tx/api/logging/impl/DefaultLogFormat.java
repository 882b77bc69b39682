/*
 * Turns each TxLogRecord into bytes on a DataOutput and back again, using a fixed field order. The
 * V1 constant pairs a write funnel with a read processor and builds a header from its version
 * number. Fields go in this order: type as an int, log id, a UUID flag then two longs, tx id,
 * resource tx id, resource id length as a short then its bytes, and a data flag then the format
 * object and its payload. Writer and reader must keep exactly the same order.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.base.Functions2;
import com.selrobex.common.base.Predicates2;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.util.ObjectInputStreams;
import com.google.common.base.Optional;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.UUID;

/**
 * <p>A {@link LogFormat} representing the default internal transaction log format.</p>
 */
public enum DefaultLogFormat implements LogFormat<DataInput, DataOutput> {
    /**
     * The version 1 passed here goes into the header, which is how stored logs declare the format
     * they were written with.
     */
    V1(1, new DefaultReadFormat(), new DefaultWriteFormat());

    private final transient DataOutputFunnel<TxLogRecord, DataOutput> mWriter;
    private final transient DataInputProcessor<TxLogRecord, DataInput> mReader;
    private final transient LogHeader<DefaultLogFormat> mHeader;

    DefaultLogFormat(final int theVersion, final DataInputProcessor<TxLogRecord, DataInput> theReader, final DataOutputFunnel<TxLogRecord, DataOutput> theWriter) {
        mReader = theReader;
        mWriter = theWriter;
        // The header is built from inside the enum constructor with this constant itself.
        mHeader = LogHeader.create(theVersion, this);
    }

    @Override
    public String toString() {
        return "Default Log Format";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(final TxLogRecord theData, final DataOutput theOutput) throws IOException {
        // All encoding is done by the funnel; this enum only routes records to it.
        mWriter.funnel(theData, theOutput);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public TxLogRecord readFrom(final DataInput theInput) throws IOException {
        return mReader.processInput(theInput);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LogHeader<DefaultLogFormat> getHeader() {
        return mHeader;
    }

    /**
     * Default write format, used to write to an output stream.
     */
    private static class DefaultWriteFormat implements DataOutputFunnel<TxLogRecord, DataOutput> {

        @Override
        public void funnel(final TxLogRecord theRecord, final DataOutput theDataOutput) throws IOException {
            // The type is stored as its int value, for example Commit becomes 1 and DataComplete
            // becomes 256, and fromInt maps it back on read.
            theDataOutput.writeInt(theRecord.getType().toInt());
            theDataOutput.writeLong(theRecord.getLogId());

            // The boolean flag tells the reader whether the next two longs hold a UUID or are not
            // written at all.
            if (theRecord.getUUID().isPresent()) {
                theDataOutput.writeBoolean(true);

                final UUID aId = theRecord.getUUID().get();

                theDataOutput.writeLong(aId.getMostSignificantBits());
                theDataOutput.writeLong(aId.getLeastSignificantBits());
            } else {
                theDataOutput.writeBoolean(false);
            }

            theDataOutput.writeLong(theRecord.getTxId());
            theDataOutput.writeLong(theRecord.getResourceTxId());

            // An absent resource id is written as length zero, because TxLogRecord never allows an
            // empty resource id.
            final byte[] aBytes = theRecord.getResourceId().or(new byte[0]);

            theDataOutput.writeShort((short) aBytes.length);

            if (aBytes.length > 0) {
                theDataOutput.write(aBytes);
            }

            if (theRecord.getData().isPresent()) {
                final TransactionData<?, ?> aData = theRecord.getData().get();

                theDataOutput.writeBoolean(true);
                // The format object goes before the payload because the reader must deserialize
                // the format first and then ask it to read the data that follows.
                theDataOutput.write(ByteStreams2.toByteArray(aData.getFormat()));

                aData.writeTo(theDataOutput);
            }
            else {
                theDataOutput.writeBoolean(false);
            }
        }
    }

    /**
     * Default read format
     */
    private static class DefaultReadFormat implements DataInputProcessor<TxLogRecord, DataInput> {

        @Override
        public TxLogRecord processInput(final DataInput theDataInput) throws IOException {
            // fromInt compares against the absolute value, so a stored -1 also decodes as Commit,
            // while values such as 3 match no type and fail below.
            final int aByte = theDataInput.readInt();

            final Optional<TxLogRecord.RecordType> aRecordType = TxLogRecord.RecordType.fromInt(aByte);

            if (!aRecordType.isPresent()) {
                throw new IOException(String.format("Malformed input, cannot recognize record type: %s", aByte));
            }

            final long aLogId = theDataInput.readLong();

            final boolean hasUUID = theDataInput.readBoolean();

            Optional<UUID> aId = Optional.absent();

            if (hasUUID) {
                // Java evaluates arguments left to right, so the most significant bits are read
                // first, in the same order the writer emits them.
                aId = Optional.of(new UUID(theDataInput.readLong(), theDataInput.readLong()));
            }

            // read the transaction id
            final long aTxId = theDataInput.readLong();

            // read the resource transaction id
            final long aResTxId = theDataInput.readLong();

            final short aArraySize = theDataInput.readShort();

            Optional<byte[]> aResId = Optional.absent();

            // A length of zero or less leaves the resource id absent, mirroring how the writer
            // encodes an absent id.
            if (aArraySize > 0) {
                final byte[] arr = new byte[aArraySize];

                // readFully fills the whole array or throws, so a short stream cannot yield a
                // partly filled resource id.
                theDataInput.readFully(arr);

                aResId = Optional.of(arr);
            }

            final boolean hasData = theDataInput.readBoolean();

            Optional<TransactionData> aData = Optional.absent();

            if (hasData) {
                try {
                    // the payload format is a serialized object; legacy package names are mapped onto the current ones
                    final ObjectInputStream aIn = ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theDataInput),
                                                                               Predicates2.Strings.startsWith("com.clarkparsia"),
                                                                               Functions2.Strings.replace("clarkparsia", "selrobex"));
                    // The filter is set before readObject, so it governs the single format object
                    // read next.
                    aIn.setObjectInputFilter(ByteStreams2.enumsOf(TransactionDataFormat.class));
                    final TransactionDataFormat aObj = (TransactionDataFormat) aIn.readObject();
                    // The decoded format then reads its own payload from the same DataInput that
                    // follows the object.
                    aData = Optional.of(aObj.readFrom(theDataInput));
                }
                catch (ClassNotFoundException e) {
                    // Both failure cases become the same IOException, and the original exception
                    // is not attached as its cause.
                    throw new IOException("Unknown or malformed transaction payload type");
                }
                catch (ClassCastException e) {
                    throw new IOException("Unknown or malformed transaction payload type");
                }
            }

            // The public constructor checks its arguments again, so decoded values such as a tx id
            // of 0 throw IllegalArgumentException here rather than IOException.
            return new TxLogRecord(aLogId, aRecordType.get(), aId, aTxId, aResTxId, aResId, aData);
        }
    }
}
