/*
 * Serializes transaction log records to a DataOutput and parses them back from a DataInput as the
 * single version-3 format. Each record starts with its log ID and transaction ID as longs and its
 * record type as one byte. A payload that depends on the type follows: a UUID for start and done
 * records, or a length-prefixed resource ID plus the resource's transaction ID for joins. An
 * update carries a length-prefixed data format followed by the data's own encoding. readFrom must
 * consume fields in exactly the order writeTo produces them, so any change on one side needs the
 * same change on the other.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

public enum DefaultLogFormat implements LogFormat {
    V3(3);

    private transient final LogHeader<DefaultLogFormat> mHeader;

    DefaultLogFormat(int theVersion) {
        // Binds version 3 to this constant; getHeader returns the header built here, once per
        // constant.
        mHeader = LogHeader.create(theVersion, this);
    }

    @Override
    public String toString() {
        return "Default Log Format";
    }

    @Override
    public void writeTo(final TxLogRecord txLogRecord, DataOutput output) throws IOException {
        output.writeLong(txLogRecord.getLogId());
        output.writeLong(txLogRecord.getTxId());
        // The type is stored in a single byte, so its int id must fit in a byte for readFrom to
        // map it back through fromInt.
        output.writeByte(txLogRecord.getType().toInt());
        switch (txLogRecord.getType()) {
            case Started:
            case Done:
                writeUUID(output, txLogRecord.getUUID());
                break;
            case Join:
                byte[] resourceId = txLogRecord.getResourceId();
                // The length prefix lets readFrom size the array before reading the ID bytes; an
                // empty ID is written as just a zero length.
                output.writeInt(resourceId.length);
                output.write(resourceId);
                output.writeLong(txLogRecord.getResourceTxId());
                break;
            case Update:
                TransactionData transactionData = txLogRecord.getData();
                // The format enum is written as length-prefixed bytes, so readFrom can resolve it
                // before handing the stream to that format to decode the data.
                byte[] transactionDataFormatBytes = ByteStreams2.toByteArray(transactionData.getFormat());
                output.writeInt(transactionDataFormatBytes.length);
                output.write(transactionDataFormatBytes);
                transactionData.writeTo(output);
                break;
            case Commit:
            case Complete:
            case Rollback:
            case Prepare:
            case DataComplete:
                break;
            default:
                throw new IllegalStateException("Unknown record type: " + txLogRecord.getType());
        }
    }

    @Override
    public TxLogRecord readFrom(DataInput input) throws IOException {
        long logId = input.readLong();
        long txId = input.readLong();
        byte recordTypeId = input.readByte();
        // An unknown type id surfaces as an IOException, so the input is treated as unreadable
        // rather than as a programming error.
        TxLogRecord.RecordType recordType = TxLogRecord.RecordType.fromInt(recordTypeId)
                .orElseThrow(() -> new IOException("Unknown record type id: " + recordTypeId));
        UUID uuid;
        byte[] resourceId;
        long resourceTxId;
        switch (recordType) {
            case Started:
            case Done:
                uuid = readUUID(input);
                // Fields this type does not carry are rebuilt as 0 or null, matching what writeTo
                // left out.
                return new TxLogRecord(logId, recordType, uuid, txId, 0L, null, null);
            case Join:
                int resourceIdLength = input.readInt();
                resourceId = new byte[resourceIdLength];
                input.readFully(resourceId);
                resourceTxId = input.readLong();
                return new TxLogRecord(logId, recordType, null, txId, resourceTxId, resourceId, null);
            case Update:
                int transactionDataFormatBytesLength = input.readInt();
                byte[] transactionDataFormatBytes = new byte[transactionDataFormatBytesLength];
                input.readFully(transactionDataFormatBytes);
                TransactionDataFormat<?, ?> transactionDataFormat = ByteStreams2.enumFromByteArray(transactionDataFormatBytes, TransactionDataFormat.class);
                TransactionData<?, ?> transactionData = transactionDataFormat.readFrom(input);
                return new TxLogRecord(logId, recordType, null, txId, 0L, null, transactionData);
            case Commit:
            case Complete:
            case Rollback:
            case Prepare:
            case DataComplete:
                return new TxLogRecord(logId, recordType, null, txId, 0L, null, null);
            default:
                throw new IllegalStateException("Unknown record type: " + recordType);
        }
    }

    private static void writeUUID(DataOutput output, UUID uuid) throws IOException {
        // A UUID takes 16 bytes, with the most significant half first and then the least.
        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
    }

    private static UUID readUUID(DataInput input) throws IOException {
        // Java evaluates the arguments left to right, so the two reads match the order in which
        // writeUUID wrote them.
        return new UUID(input.readLong(), input.readLong());
    }

    @Override
    public LogHeader<DefaultLogFormat> getHeader() {
        return mHeader;
    }
}
