/*
 * Writes each Update payload once per output, keyed by the payload's id, and makes records refer
 * to it by that id. The first time an id is seen, the writer emits a data block (MARKER_DATA, id,
 * byte length, serialized format and payload) before the record. The record then follows
 * MARKER_RECORD, with its data replaced by a Long holding the id. On reading, data blocks before a
 * record are registered with the LogDataInput through markDataRef, and an Update's id is swapped
 * back for the payload from getData, so a payload must come before any record that uses it in the
 * same input.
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
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.selrobex.tx.api.util.ObjectInputStreams;
import com.selrobex.tx.api.util.PrimitiveTransactionDataFormats;
import com.google.common.base.Optional;
import com.google.common.io.Closer;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * <p>Reusing payload log format version 1</p>
 *
 */
public enum ReusePayloadLogFormat implements LogFormat<TxLogRecord, LogDataInput, LogDataOutput> {
	/**
	 * Version 1 goes into the header built in the constructor.
	 */
	V1(1,
	   new DefaultReadFormat(),
	   new DefaultWriteFormat());

	/**
	 * Markers preceding a log record or a data payload
	 */
	public static byte MARKER_RECORD = 0x01;
	/**
	 * Several data blocks may come in a row before a record; the reader consumes all of them
	 * first.
	 */
	public static byte MARKER_DATA = 0x02;

	private final transient DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;
	private final transient DataInputProcessor<TxLogRecord, LogDataInput> mReader;
	private final transient LogHeader<ReusePayloadLogFormat> mHeader;

	ReusePayloadLogFormat(final int theVersion, final DataInputProcessor<TxLogRecord, LogDataInput> theReader, final DataOutputFunnel<TxLogRecord, LogDataOutput> theWriter) {
		mReader = theReader;
		mWriter = theWriter;
		mHeader = LogHeader.create(theVersion, this);
	}

	@Override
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
			TxLogRecord record = theRecord;

			// Only Update records take the shared-payload path, and get() assumes they carry data;
			// an absent value throws IllegalStateException.
			if (theRecord.getType() == TxLogRecord.RecordType.Update) {
				// check if the data has been seen before
				long id = theRecord.getData().get().getId();

				// The output tracks which ids it has written, so sharing spans every record
				// written through the same LogDataOutput.
				if (!theDataOutput.containsData(id)) {
					theDataOutput.markData(id);

					// write the data marker
					theDataOutput.write(MARKER_DATA);
					// write the id of the data
					theDataOutput.writeLong(id);

					// The payload is staged in a buffer because its length must be written before
					// its bytes; up to 10485760 bytes stay in memory before spilling to a file.
					FileBackedOutputStream os = new FileBackedOutputStream(10485760, true);
					CountingOutputStream cs = new CountingOutputStream(os);
					DataOutputStream dos = new DataOutputStream(cs);

					InputStream is = null;
					Closer closer = Closer.create();

					// Closer closes in reverse order of registration: the read stream, then the
					// buffer, then reset, which discards the buffered data.
					closer.register((Closeable) os::reset);
					closer.register(os);

					try {
						try {
							dos.write(ByteStreams2.toByteArray(theRecord.getData().get().getFormat()));
							theRecord.getData().get().writeTo(dos);
						}
						finally {
							// Closing flushes everything into the counting buffer before the count
							// is read and the buffer is reopened.
							dos.close();
						}

						is = os.asByteSource().openStream();
						closer.register(is);

						// The length is the byte count seen by the CountingOutputStream; a 40-byte
						// format plus a 1000-byte payload gives 1040, which markDataRef reads to
						// know how many bytes belong to the block.
						theDataOutput.writeLong(cs.getCount());

						byte[] buffer = new byte[4096];
						int numRead;

						// Copies the buffer into the log in chunks of up to 4096 bytes.
						while ((numRead = is.read(buffer)) != -1) {
							theDataOutput.write(buffer, 0, numRead);
						}
					}
					finally {
						closer.close();
					}
				}

				// set the payload
				record = new TxLogRecord(theRecord.getLogId(),
				                         theRecord.getType(),
				                         theRecord.getUUID(),
				                         theRecord.getTxId(),
				                         theRecord.getResourceTxId(),
				                         theRecord.getResourceId(),
				                         Optional.<TransactionData>of(TransactionData.create(PrimitiveTransactionDataFormats.Long, id)));
			}

			// write the record marker
			theDataOutput.writeByte(MARKER_RECORD);

			// The record body uses the same layout as DefaultLogFormat; for an Update, its data is
			// now the Long id in the Long primitive format.
			theDataOutput.writeInt(record.getType().toInt());
			theDataOutput.writeLong(record.getLogId());

			if (record.getUUID().isPresent()) {
				theDataOutput.writeBoolean(true);

				UUID id = record.getUUID().get();
				theDataOutput.writeLong(id.getMostSignificantBits());

				theDataOutput.writeLong(id.getLeastSignificantBits());
			}
			else {
				theDataOutput.writeBoolean(false);
			}

			theDataOutput.writeLong(record.getTxId());
			theDataOutput.writeLong(record.getResourceTxId());

			byte[] bytes = record.getResourceId().or(new byte[0]);
			theDataOutput.writeShort((short)bytes.length);

			if (bytes.length > 0) {
				theDataOutput.write(bytes);
			}

			if (record.getData().isPresent()) {
				TransactionData<?, ?> data = record.getData().get();
				theDataOutput.writeBoolean(true);
				theDataOutput.write(ByteStreams2.toByteArray(data.getFormat()));

				data.writeTo(theDataOutput);
			}
			else {
				theDataOutput.writeBoolean(false);
			}
		}
	}

	private static class DefaultReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {

		/**
		 * Parses a record body in the layout the writer uses after MARKER_RECORD.
		 */
		private TxLogRecord read(DataInput theDataInput) throws IOException {
			final int typeValue = theDataInput.readInt();
			Optional<TxLogRecord.RecordType> recordType = TxLogRecord.RecordType.fromInt(typeValue);

			if (!recordType.isPresent()) {
				throw new IOException("Malformed input, cannot recognize record type: " + typeValue);
			}

			final long logId = theDataInput.readLong();
			boolean hasUUID = theDataInput.readBoolean();
			Optional<UUID> id = Optional.absent();

			if (hasUUID) {
				id = Optional.of(new UUID(theDataInput.readLong(), theDataInput.readLong()));
			}

			final long txId = theDataInput.readLong();
			final long resTxId = theDataInput.readLong();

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
					// A stored object that is not a TransactionDataFormat fails the cast and
					// becomes an IOException.
					TransactionDataFormat format = (TransactionDataFormat) ObjectInputStreams.transform(DataInputToInputStreamAdapter.create(theDataInput),
					                                                                                    Predicates2.Strings.startsWith("com.clarkparsia"),
					                                                                                    Functions2.Strings.replace("clarkparsia", "selrobex")).readObject();

					data = Optional.of(format.readFrom(theDataInput));
				} catch (ClassNotFoundException e) {
					throw new IOException("Unknown or malformed transaction payload type");
				} catch (ClassCastException e) {
					throw new IOException("Unknown or malformed transaction payload type");
				}
			}

			return new TxLogRecord(logId, recordType.get(), id, txId, resTxId, resId, data);
		}

		@Override
		public TxLogRecord processInput(LogDataInput theDataInput) throws IOException {
			// scan input for de-duplicated entries
			byte marker = theDataInput.readByte();
			// Each markDataRef reads the block's own id and length, leaving the input at the next
			// marker byte.
			while (marker == MARKER_DATA) {
				// prepare the data in case we see an update
				theDataInput.markDataRef();
				marker = theDataInput.readByte();
			}

			// Any other marker is rejected; at end of input, readByte throws EOFException instead.
			if (marker == MARKER_RECORD) {
				TxLogRecord record = read(theDataInput);

				if (record.getType() == TxLogRecord.RecordType.Update) {
					// For an Update, the writer stored the payload id as a Long, which is read
					// back here.
					long id = (Long) record.getData().get().getData();
					// The id may have been registered by a data block many records earlier in this
					// input.
					Optional<TransactionData> data = theDataInput.getData(id);

					if (!data.isPresent()) {
						throw new IOException("Malformed or unknown data record");
					}

					// change the TransactionData to the one read
					record = new TxLogRecord(record.getLogId(), record.getType(), record.getUUID(), record.getTxId(), record.getResourceTxId(), record.getResourceId(), data);
				}

				return record;
			}
			else {
				throw new IOException("Malformed log format, unknown record marker byte: " + marker);
			}
		}
	}
}
