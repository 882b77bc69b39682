/*
 * Serializes transaction log records so that each update payload is written to an output at most
 * once, and later records point to it by id. On write, an update whose payload id the output has
 * not yet marked is preceded by a data block: marker 2, the id, a byte length, then the format
 * bytes and the payload. The record itself, under marker 1, then carries only that id as a Long.
 * On read, the data blocks before a record are handed to the input with markDataRef, and an
 * update's id is swapped back for the payload through getData. The id bookkeeping lives in the
 * LogDataOutput and LogDataInput, not in this enum.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.common.io.OutputStreamDataOutput;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.selrobex.tx.api.util.ObjectInputStreams;
import com.selrobex.tx.api.util.PrimitiveTransactionDataFormats;
import com.google.common.io.ByteSource;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

/**
 * An implementation of the LogFormat which writes each update payload once and refers to it by id afterwards
 */
public enum ReusePayloadLogFormat implements LogFormat<TxLogRecord, LogDataInput, LogDataOutput> {

    // current TxLog version
    V1(1, new DefaultReadFormat(), new DefaultWriteFormat());

    private final transient DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;

    private final transient DataInputProcessor<TxLogRecord, LogDataInput> mReader;

    /**
     * Built from the version number and this constant; getHeader returns it.
     */
    private final transient LogHeader<ReusePayloadLogFormat> mHeader;

    // the byte 1 marks the start of a record
    public static byte MARKER_RECORD = 1;

    // the byte 2 marks the start of a data payload
    public static byte MARKER_DATA = 2;

    private ReusePayloadLogFormat(int theVersion, DataInputProcessor<TxLogRecord, LogDataInput> theReader, DataOutputFunnel<TxLogRecord, LogDataOutput> theWriter) {
        mReader = theReader;
        mWriter = theWriter;
        mHeader = LogHeader.create(theVersion, this);
    }

    public String toString() {
        return "PR Log Format";
    }

    @Override
    public void writeTo(TxLogRecord theData, LogDataOutput theOutput) throws IOException {
        mWriter.funnel(theData, theOutput);
    }

    @Override
    public TxLogRecord readFrom(LogDataInput theInput) throws IOException {
        return mReader.processInput(theInput);
    }

    @Override
    public LogHeader<ReusePayloadLogFormat> getHeader() {
        return mHeader;
    }

    private static class DefaultWriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {

        @Override
        public void funnel(TxLogRecord theRecord, LogDataOutput theDataOutput) throws IOException {
            // Non-update records are written as given; updates are replaced below by a copy whose
            // data is the payload id.
            TxLogRecord aRecord = theRecord;

            // if it's an update and its payload hasn't been written to this output yet, write the data payload
            if (theRecord.getType() == TxLogRecord.RecordType.Update) {
                // Update records must carry data, otherwise Optional.get throws
                // NoSuchElementException here.
                long aId = theRecord.getData().get().getId();

                if (!theDataOutput.containsData(aId)) {
                    // The id is marked before the block is written, so any later update with the
                    // same id skips the block. For example, two updates sharing id 7 produce one
                    // data block and two records.
                    theDataOutput.markData(aId);

                    theDataOutput.write(MARKER_DATA);
                    theDataOutput.writeLong(aId);

                    TransactionData aData = theRecord.getData().get();

                    // buffer the format and payload so their size can be written before them
                    try (ByteSourceOutputStream os = ByteSourceOutputStream.deleteOnClose(10 * 1024 * 1024)) {
                        try (DataOutputStream aDataOutputStream = new DataOutputStream(os)) {
                            aDataOutputStream.write(ByteStreams2.toByteArray(aData.getFormat()));

                            aData.writeTo(aDataOutputStream);
                            aDataOutputStream.flush();

                            ByteSource aSource = os.asByteSource();

                            // The length counts the format bytes plus the payload bytes, as both
                            // were written into the buffer.
                            theDataOutput.writeLong(aSource.size());

                            // Copies the buffered bytes into the log output right after the
                            // length.
                            aSource.copyTo(new OutputStreamDataOutput(theDataOutput));
                        }
                    }
                }

                // rest the record to have a long value payload b/c we've serialized it to the data output
                aRecord =
                        new TxLogRecord(theRecord.getLogId(), theRecord.getType(), theRecord.getUUID(),
                                        theRecord.getTxId(), theRecord.getResourceTxId(),
                                        theRecord.getResourceId(), Optional.<TransactionData<?, ?>>of(TransactionData.create(PrimitiveTransactionDataFormats.Long, aId)));
            }

            // The record layout is: marker 1, type int, log id long, UUID flag plus two longs, tx
            // id, resource tx id, resource id length short plus bytes, then a data flag with
            // format bytes and payload. DefaultReadFormat.read must consume the fields in exactly
            // this order.
            theDataOutput.writeByte(MARKER_RECORD);
            theDataOutput.writeInt(aRecord.getType().toInt());
            theDataOutput.writeLong(aRecord.getLogId());

            if (aRecord.getUUID().isPresent()) {
                theDataOutput.writeBoolean(true);
                UUID aId = aRecord.getUUID().get();
                theDataOutput.writeLong(aId.getMostSignificantBits());
                theDataOutput.writeLong(aId.getLeastSignificantBits());
            }
            else {
                theDataOutput.writeBoolean(false);
            }

            theDataOutput.writeLong(aRecord.getTxId());
            theDataOutput.writeLong(aRecord.getResourceTxId());

            // An empty array and an absent resource id are written alike as length 0, and both
            // read back as absent.
            byte[] aBytes = aRecord.getResourceId().orElse(new byte[0]);

            // we write it such that the length of an absent resource id is 0 (the length is written as a short)
            theDataOutput.writeShort((short) aBytes.length);
            if (aBytes.length > 0) {
                theDataOutput.write(aBytes);
            }

            if (aRecord.getData().isPresent()) {
                TransactionData<?, ?> aData = aRecord.getData().get();

                theDataOutput.writeBoolean(true);
                // The format object goes first as bytes, which the reader turns back into a
                // TransactionDataFormat with readObject before letting that format read the
                // payload.
                theDataOutput.write(ByteStreams2.toByteArray(aData.getFormat()));

                // For an update this writes the Long payload id, not the original payload.
                aData.writeTo(theDataOutput);

            }
            else {
                theDataOutput.writeBoolean(false);
            }

        }
    }

    private static class DefaultReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {

        private TxLogRecord read(DataInput theDataInput) throws IOException {
            // Reads the fields that follow the marker byte, which processInput has already
            // consumed.
            int aByte = theDataInput.readInt();
            Optional<TxLogRecord.RecordType> aRecordType = TxLogRecord.RecordType.fromInt(aByte);

            if (!aRecordType.isPresent()) {
                throw new IOException("Malformed input, cannot recognize record type: " + aByte);
            }

            long aLogId = theDataInput.readLong();
            boolean hasUUID = theDataInput.readBoolean();

            Optional<UUID> aId = Optional.empty();

            if (hasUUID) {
                aId = Optional.of(new UUID(theDataInput.readLong(), theDataInput.readLong()));
            }

            long aTxId = theDataInput.readLong();
            long aResTxId = theDataInput.readLong();

            // A length of 0 or less leaves the resource id absent.
            int aArraySize = theDataInput.readShort();

            Optional<byte[]> aResId = Optional.empty();

            if (aArraySize > 0) {
                byte[] arr = new byte[aArraySize];
                theDataInput.readFully(arr);

                aResId = Optional.of(arr);
            }

            boolean hasData = theDataInput.readBoolean();

            Optional<TransactionData> aData = Optional.empty();

            if (hasData) {

                // The object stream and the format both read from the same DataInput, so the
                // payload bytes must start right after the serialized format object.
                try {
                    // map legacy com.clarkparsia class names to com.selrobex
                    TransactionDataFormat aObj =
                            (TransactionDataFormat)ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theDataInput), (theStr) -> theStr.startsWith("com.clarkparsia"), (theStr) -> theStr.replace("clarkparsia", "selrobex"))
                            .readObject();

                    aData = Optional.of(aObj.readFrom(theDataInput));
                }
                catch (ClassNotFoundException | ClassCastException e) {
                    // A class that can't be found, or an object that is not a
                    // TransactionDataFormat, is reported as an IOException.
                    throw new IOException("Unknown or malformed transaction payload type");
                }
            }

            return new TxLogRecord(aLogId, aRecordType.get(), aId, aTxId, aResTxId, aResId, aData);
        }

        @Override
        public TxLogRecord processInput(LogDataInput theDataInput) throws IOException {
            // Data blocks may come before a record, so markers are read until one other than 2
            // appears.
            byte aMarker = theDataInput.readByte();

            while (aMarker == MARKER_DATA) {
                // The next marker is read straight after this call, so markDataRef must leave the
                // input at the byte just past the data block.
                theDataInput.markDataRef();
                aMarker = theDataInput.readByte();
            }

            if (aMarker == MARKER_RECORD) {
                TxLogRecord aRecord = read(theDataInput);

                // Update records were written with a Long payload id as their data; here it is
                // swapped back for the payload registered on this input.
                if (aRecord.getType() == TxLogRecord.RecordType.Update) {
                    long aId = (Long) aRecord.getData().get().getData();

                    Optional<TransactionData> aData = theDataInput.getData(aId);

                    // An id whose data block has not been seen on this input fails here.
                    if (!aData.isPresent()) {
                        throw new IOException("Malformed or unknown data record");
                    }

                    aRecord = new TxLogRecord(aRecord.getLogId(), aRecord.getType(), aRecord.getUUID(),
                                              aRecord.getTxId(), aRecord.getResourceTxId(),
                                              aRecord.getResourceId(), aData);
                }

                return aRecord;
            }
            else {
                // Any marker other than 1 after the data blocks is rejected.
                throw new IOException("Malformed log format, unknown record marker byte: " + aMarker);
            }
        }
    }
}
