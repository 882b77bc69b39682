/*
 * Binary codec for transaction log records, with one enum constant per supported version, each
 * owning a header that names it. writeTo and readFrom share one layout: an eight-byte timestamp,
 * an eight-byte tx id and a one-byte record type, followed by a type-specific payload. A record
 * must therefore be read by the constant of the version that wrote it. Versions differ only in how
 * an Update record names its data format.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.selrobex.tx.api.TransactionDataFormatID;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

public enum DefaultLogFormat implements LogFormat {

	V3(3),

	V4(4);

	/**
	 * Enum serialization stores only the constant name, so the header is rebuilt by the
	 * constructor rather than read from a stream.
	 */
	private final transient LogHeader<DefaultLogFormat> mHeader;

	DefaultLogFormat(final int theVersion) {
		// Passing this makes the header and the constant refer to each other, so
		// getHeader().getFormat() returns the same constant.
		mHeader = LogHeader.create(theVersion, this);
	}

	@Override
	public int version() {
		return mHeader.getVersion();
	}

	@Override
	public String toString() {
		return "Default Log Format";
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void writeTo(TxLogRecord txLogRecord, DataOutput output) throws IOException {
		output.writeLong(txLogRecord.getLogTimestamp());
		output.writeLong(txLogRecord.getTxId());
		// The type byte is the RecordType code, e.g. 2 for Update; a Commit record ends after it
		// at 17 bytes in total.
		output.writeByte(txLogRecord.getType().toInt());

		switch (txLogRecord.getType()) {
			case Started:
			case Done:
				// Sixteen bytes follow, most significant half first, so a Started record takes 33
				// bytes.
				writeUUID(output, Objects.requireNonNull(txLogRecord.getUUID(), "UUID cannot be null for Started or Done records"));
				break;
			case Join:
				byte [] resourceId = Objects.requireNonNull(txLogRecord.getResourceId(), "Resource ID cannot be null for Join records");
				// The id is length-prefixed, e.g. a 4-byte id takes 4 + 4 bytes, and the
				// eight-byte resource tx id follows.
				output.writeInt(resourceId.length);
				output.write(resourceId);
				output.writeLong(txLogRecord.getResourceTxId());
				break;
			case Update:
				TransactionData transactionData = Objects.requireNonNull(txLogRecord.getData(), "Transaction data cannot be null for Update records");
				// Version 4 and later write one format id byte; version 3 writes the format's
				// Java-serialized form behind an int length.
				if(mHeader.getVersion() >= 4) {
					output.writeByte(transactionData.getFormat().getFormatId());
				} else {
					final byte[] transactionDataFormatBytes = ByteStreams2.toByteArray(transactionData.getFormat());
					output.writeInt(transactionDataFormatBytes.length);
					output.write(transactionDataFormatBytes);
				}
				//noinspection unchecked
				transactionData.writeTo(output, mHeader.getVersion());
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

	@SuppressWarnings("rawtypes")
	@Override
	public TxLogRecord readFrom(DataInput input) throws IOException {
		final long logTS = input.readLong();
		final long txId = input.readLong();
		final byte recordTypeId = input.readByte();
		// fromInt matches the absolute value of the byte against the codes; no match raises
		// IOException before any payload is read.
		final TxLogRecord.RecordType recordType = TxLogRecord.RecordType.fromInt(recordTypeId).orElseThrow(()->new IOException("Unknown record type id: " + recordTypeId));
		switch (recordType) {
			case Started:
			case Done:
				// Records other than Join get NO_ID and a null resource id, so the record
				// constructor's check for those types passes.
				return new TxLogRecord(logTS, recordType, readUUID(input), txId, TxLogRecord.NO_ID, null, null);
			case Join:
				final int resourceIdLength = input.readInt();
				final byte[] resourceId = new byte[resourceIdLength];
				input.readFully(resourceId);
				final long resourceTxId = input.readLong();
				return new TxLogRecord(logTS, recordType, null, txId, resourceTxId, resourceId, null);
			case Update:
				final TransactionDataFormat<?, ?> transactionDataFormat;
				if(mHeader.getVersion() >= 4) {
					final byte formatId = input.readByte();
					transactionDataFormat = TransactionDataFormatID.fromId(formatId);
				} else {
					final int transactionDataFormatBytesLength = input.readInt();
					final byte[] transactionDataFormatBytes = new byte[transactionDataFormatBytesLength];
					input.readFully(transactionDataFormatBytes);
					transactionDataFormat = ByteStreams2.enumFromByteArray(transactionDataFormatBytes, TransactionDataFormat.class);
				}
				final TransactionData<?,?> transactionData = transactionDataFormat.readFrom(input, mHeader.getVersion());
				return new TxLogRecord(logTS, recordType, null, txId, TxLogRecord.NO_ID, null, transactionData);
			case Commit:
			case Complete:
			case Rollback:
			case Prepare:
			case DataComplete:
				return new TxLogRecord(logTS, recordType, null, txId, TxLogRecord.NO_ID, null, null);
			default:
				// Types without a branch, such as Incomplete, end here.
				throw new IllegalStateException("Unknown record type: " + recordType);
		}
	}

	private static void writeUUID(DataOutput output, UUID uuid) throws IOException {
		output.writeLong(uuid.getMostSignificantBits());
		output.writeLong(uuid.getLeastSignificantBits());
	}

	private static UUID readUUID(DataInput input) throws IOException {
		return new UUID(input.readLong(), input.readLong());
	}

	@Override
	public LogHeader<DefaultLogFormat> getHeader() {
		return mHeader;
	}
}
