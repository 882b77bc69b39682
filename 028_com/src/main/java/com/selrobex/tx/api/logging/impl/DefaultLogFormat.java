/*
 * Writes a TxLogRecord to a DataOutput and reads it back in the same field order, with V1 as the
 * only constant pairing a reader, a writer and a header built from its version. The order is: type
 * code, log id, a UUID flag and its two longs, transaction id, resource transaction id, resource
 * id length and bytes, then a data flag followed by the serialized format object and the payload.
 * The reader must mirror the writer exactly; changing one side without the other breaks every
 * stored log.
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
 * <p>Default log format version 1</p>
 */
public enum DefaultLogFormat implements LogFormat<TxLogRecord, DataInput, DataOutput> {
	/**
	 * Version 1 goes into the header created in the constructor.
	 */
	V1(1,
	   new DefaultReadFormat(),
	   new DefaultWriteFormat());

	private final transient DataOutputFunnel<TxLogRecord, DataOutput> mWriter;
	private final transient DataInputProcessor<TxLogRecord, DataInput> mReader;
	private final transient LogHeader<DefaultLogFormat> mHeader;

	DefaultLogFormat(final int theVersion, final DataInputProcessor<TxLogRecord, DataInput> theReader, final DataOutputFunnel<TxLogRecord, DataOutput> theWriter) {
		mReader = theReader;
		mWriter = theWriter;
		// The header is passed this, so it refers back to the enum constant itself.
		mHeader = LogHeader.create(theVersion, this);
	}

	@Override
	public String toString() {
		return "Default Log Format";
	}

	@Override
	public void writeTo(TxLogRecord theData, DataOutput theOutput) throws IOException {
		mWriter.funnel(theData, theOutput);
	}

	@Override
	public TxLogRecord readFrom(DataInput theInput) throws IOException {
		return mReader.processInput(theInput);
	}

	@Override
	public LogHeader<DefaultLogFormat> getHeader() {
		return mHeader;
	}

	private static class DefaultWriteFormat implements DataOutputFunnel<TxLogRecord, DataOutput> {

		@Override
		public void funnel(TxLogRecord theRecord, DataOutput theDataOutput) throws IOException {
			// The type goes first as its int code; the reader rejects codes that fromInt does not
			// recognize.
			theDataOutput.writeInt(theRecord.getType().toInt());
			theDataOutput.writeLong(theRecord.getLogId());

			if (theRecord.getUUID().isPresent()) {
				theDataOutput.writeBoolean(true);

				UUID id = theRecord.getUUID().get();
				theDataOutput.writeLong(id.getMostSignificantBits());

				theDataOutput.writeLong(id.getLeastSignificantBits());
			}
			else {
				theDataOutput.writeBoolean(false);
			}

			theDataOutput.writeLong(theRecord.getTxId());
			theDataOutput.writeLong(theRecord.getResourceTxId());

			// An absent resource id is written with length 0, and the reader treats 0 as absent,
			// so a present empty array also reads back as absent.
			byte[] bytes = theRecord.getResourceId().or(new byte[0]);
			theDataOutput.writeShort((short)bytes.length);

			if (bytes.length > 0) {
				theDataOutput.write(bytes);
			}

			if (theRecord.getData().isPresent()) {
				TransactionData<?, ?> data = theRecord.getData().get();
				theDataOutput.writeBoolean(true);
				// These bytes are decoded on read with an ObjectInputStream, so they must be the
				// serialized form of the format object.
				theDataOutput.write(ByteStreams2.toByteArray(data.getFormat()));

				// The payload follows the format directly and is later read back by that same
				// format's readFrom.
				data.writeTo(theDataOutput);
			}
			else {
				theDataOutput.writeBoolean(false);
			}
		}
	}

	private static class DefaultReadFormat implements DataInputProcessor<TxLogRecord, DataInput> {

		@Override
		public TxLogRecord processInput(DataInput theDataInput) throws IOException {
			final int typeValue = theDataInput.readInt();
			Optional<TxLogRecord.RecordType> recordType = TxLogRecord.RecordType.fromInt(typeValue);

			if (!recordType.isPresent()) {
				throw new IOException(String.format("Malformed input, cannot recognize record type: %s", typeValue));
			}

			final long logId = theDataInput.readLong();
			boolean hasUUID = theDataInput.readBoolean();
			Optional<UUID> id = Optional.absent();

			if (hasUUID) {
				// Java evaluates arguments left to right, so the first long read is the most
				// significant half, matching the writer.
				id = Optional.of(new UUID(theDataInput.readLong(), theDataInput.readLong()));
			}

			final long txId = theDataInput.readLong();
			final long resTxId = theDataInput.readLong();

			// The length is read as a signed short, and bytes are read only when it is positive.
			final int arraySize = theDataInput.readShort();
			Optional<byte[]> resId = Optional.absent();
			if (arraySize > 0) {
				byte[] arr = new byte[arraySize];
				theDataInput.readFully(arr);
				resId = Optional.of(arr);
			}

			final boolean hasData = theDataInput.readBoolean();
			Optional<TransactionData> data = Optional.absent();

			if (hasData) {
				try {
					// The DataInput is adapted to an InputStream, and class names starting with
					// the given prefix have that segment replaced before resolution, so format
					// objects stored under the other package name still load.
					ObjectInputStream aIn = ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theDataInput),
					                                                     Predicates2.Strings.startsWith("com.clarkparsia"),
					                                                     Functions2.Strings.replace("clarkparsia", "selrobex"));
					// The filter is installed before readObject so it applies to this read.
					aIn.setObjectInputFilter(ByteStreams2.enumsOf(TransactionDataFormat.class));
					// A stored object that is not a TransactionDataFormat fails the cast and is
					// reported as an IOException.
					TransactionDataFormat format = (TransactionDataFormat) aIn.readObject();

					data = Optional.of(format.readFrom(theDataInput));
				} catch (ClassNotFoundException e) {
					throw new IOException("Unknown or malformed transaction payload type");
				} catch (ClassCastException e) {
					throw new IOException("Unknown or malformed transaction payload type");
				}
			}

			// The constructor takes the log id before the type, unlike the order on disk.
			return new TxLogRecord(logId, recordType.get(), id, txId, resTxId, resId, data);
		}
	}
}
