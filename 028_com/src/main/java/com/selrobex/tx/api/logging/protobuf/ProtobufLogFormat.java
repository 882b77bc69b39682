/*
 * Encodes and decodes transaction log records as a byte stream of marker-tagged entries; the
 * single constant V1 pairs a writer, a reader and a header built from its version number. Writing
 * an Update record first emits its transaction payload under MARKER_DATA, but only when the output
 * has not yet marked that payload id. Every record is then emitted as MARKER_RECORD, a varint
 * length and a protobuf TxEvent. Reading lets the input note each data entry it passes, decodes
 * the next event, and for updates resolves the payload id back to data through that same input.
 * The static block fills the shared extension registry before any reading can use it.
 */
package com.selrobex.tx.api.logging.protobuf;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.Protobuf;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.google.common.base.Optional;
import com.google.common.io.Closer;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
* <p>Protobuf based log format</p>
*
*/
public enum ProtobufLogFormat implements LogFormat<TxLogRecord, LogDataInput, LogDataOutput> {
	/**
	 * The first version of the format.  Entries are written in protocol buffer format
	 */
	V1 (1,
	    new V1ReadFormat(),
	    new V1WriteFormat());

	/**
	 * The marker byte indicating that what is next in the stream is a record to be followed by a protocol buffer encoded
	 * event
	 */
	public static byte MARKER_RECORD = 1;

	/**
	 * The marker byte indicating that what is next in the stream is transaction payload data
	 */
	public static byte MARKER_DATA = 2;

	/**
	 * Registry for all known (protobuf) objects to be serialized
	 */
	private static ExtensionRegistry EXTENSION_REGISTRY = ExtensionRegistry.newInstance();

	static {
		// register our known extensions
		ProtobufLogging.registerAllExtensions(EXTENSION_REGISTRY);
	}

	/**
	 * The writer used to write entries in this format
	 */
	private final transient DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;

	/**
	 * The reader used to read entries
	 */
	private final transient DataInputProcessor<TxLogRecord, LogDataInput> mReader;

	/**
	 * The header used to write the format
	 */
	private final transient LogHeader<ProtobufLogFormat> mHeader;

	/**
	 * Create a new log format
	 *
	 * @param theVersion
	 * @param theReader
	 * @param theWriter
	 */
	ProtobufLogFormat(int theVersion, DataInputProcessor<TxLogRecord, LogDataInput> theReader, DataOutputFunnel<TxLogRecord, LogDataOutput> theWriter) {
		mReader = theReader;
		mWriter = theWriter;
		mHeader = LogHeader.create(theVersion, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "Protobuf Log Format";
	}

	@Override
	public void writeTo(TxLogRecord theData, LogDataOutput theOutput) throws IOException {
		// For V1 this is V1WriteFormat.funnel, so payload and record bytes may both be written by
		// one call.
		mWriter.funnel(theData, theOutput);
	}

	@Override
	public TxLogRecord readFrom(LogDataInput theInput) throws IOException {
		return mReader.processInput(theInput);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LogHeader<ProtobufLogFormat> getHeader() {
		return mHeader;
	}

	/**
	 * <p>Writes entries in the {@code ProtobufLogFormat.V1} format</p>
	 */
	private static final class V1WriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {

		@Override
		public void funnel(TxLogRecord theData, LogDataOutput theOutput) throws IOException {
			// is it a transaction update record, then write the transaction payload if it wasn't seen already
			if (theData.getType() == TxLogRecord.RecordType.Update && !theOutput.containsData(theData.getData().get().getId())) {
				// The payload is written only when this output has not marked its id yet, so
				// several updates sharing one payload write its bytes once and later records refer
				// to it by id.
				TransactionData aData = theData.getData().get();

				// The id is marked before any bytes are written, so the containsData check above
				// skips it for every later record on this output.
				theOutput.markData(aData.getId());

				theOutput.writeByte(MARKER_DATA);

				theOutput.writeLong(aData.getId());

				// The payload is buffered because its length has to precede its bytes; up to 10 *
				// 1024 * 1024 = 10,485,760 bytes stay in memory before Guava spills to a temporary
				// file, and the true flag asks for a reset when the buffer's byte source is
				// finalized.
				FileBackedOutputStream os = new FileBackedOutputStream(10 * 1024 * 1024, true);
				// Counts every byte that reaches the buffer, which is the format bytes plus the
				// serialized payload.
				CountingOutputStream cs = new CountingOutputStream(os);
				DataOutputStream aDataOutputStream = new DataOutputStream(cs);

				Closer aCloser = Closer.create();

				// The Closer closes the buffer stream and the input stream opened from it in the
				// outer finally, whether or not copying succeeds.
				aCloser.register(os);

				try {
					try {
						aDataOutputStream.write(ByteStreams2.toByteArray(aData.getFormat()));

						aData.writeTo(aDataOutputStream);
					}
					finally {
						// Closing here flushes every buffered byte into os, so the count and the
						// reopened content below are complete.
						aDataOutputStream.close();
					}

					InputStream is = os.asByteSource().openStream();

					aCloser.register(is);

					// Length prefix for the payload; for example 12 format bytes plus 300 payload
					// bytes writes 312, and exactly 312 bytes then follow.
					theOutput.writeLong(cs.getCount());

					byte[] aBuffer = new byte[4096];

					int aNumRead;

					// Copies the buffered payload into the log in chunks of up to 4096 bytes until
					// the buffer's stream is exhausted.
					while ((aNumRead = is.read(aBuffer)) != -1) {
						theOutput.write(aBuffer, 0, aNumRead);
					}
				}
				finally {
					aCloser.close();
				}
			}

			// Every record, including an Update whose payload was just written, gets an event
			// carrying the log id, transaction id and the type mapped by its numeric value.
			ProtobufLogging.TxEvent.Builder aBuilder = ProtobufLogging.TxEvent.newBuilder()
			                                      .setLogId(theData.getLogId())
			                                      .setId(theData.getTxId())
			                                      .setType(ProtobufLogging.RecordType.valueOf(theData.getType().toInt()));

			// Only three types add fields: Update stores just the payload id, Join stores the
			// resource id bytes and resource transaction id, Started stores the UUID; all other
			// types carry no extension.
			switch (theData.getType()) {
				case Update:
					TransactionData aData = theData.getData().get();
					aBuilder.setExtension(ProtobufLogging.data, aData.getId());
					break;
				case Join:
					aBuilder.setExtension(ProtobufLogging.resId, ByteString.copyFrom(theData.getResourceId().get()));
					aBuilder.setExtension(ProtobufLogging.resTxId, theData.getResourceTxId());
					break;
				case Started:
					aBuilder.setExtension(ProtobufLogging.txid, Cores.uid(theData.getUUID().get()));
					break;
			}

			theOutput.writeByte(MARKER_RECORD);

			byte[] aBytes = aBuilder.build().toByteArray();

			// The varint length tells the reader how many bytes to read; a 200-byte event takes
			// two varint bytes because 200 is at least 128.
			Protobuf.writeRawVarint32(theOutput, aBytes.length);

			theOutput.write(aBytes);
		}
	}

	/**
	 * <p>Reads in the V1 Log format</p>
	 */
	private static final class V1ReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {

		@Override
		public TxLogRecord processInput(LogDataInput theInput) throws IOException {


			byte aMarker = theInput.readByte();

			try {
				// Data entries come before the record that uses them; markDataRef lets the input
				// note each payload so a later UPDATE can look it up by id, and looping handles
				// several payloads in a row.
				while (aMarker == MARKER_DATA) {
					// note the payload for later reference and skip past it
					theInput.markDataRef();

					aMarker = theInput.readByte();
				}

				// After the data entries only a record marker may follow; any other byte means the
				// stream cannot be read further.
				if (aMarker != MARKER_RECORD) {
					throw new IOException("Malformed log format, unknown record marker byte: " + aMarker);
				}

				int aLen = Protobuf.readRawVarint32(theInput);

				byte[] bytes = new byte[aLen];

				theInput.readFully(bytes);

				// Parsing with the registry makes the extension fields readable through
				// getExtension instead of being kept as unknown fields.
				ProtobufLogging.TxEvent.Builder aEventBuilder = ProtobufLogging.TxEvent.getDefaultInstance().newBuilderForType().mergeFrom(bytes, EXTENSION_REGISTRY);

				final ProtobufLogging.TxEvent aEvent = aEventBuilder.build();

				TxLogRecord aRecord;

				switch (aEvent.getType()) {
					// These types carry only the log id, type and transaction id; the type is
					// mapped back by number, and orNull yields null when no record type matches.
					case COMMIT:
					case COMPLETE:
					case DONE:
					case ROLLBACK:
					case PREPARE:
					case DATA_COMPLETE:
						aRecord = new TxLogRecord(aEvent.getLogId(),
						                          TxLogRecord.RecordType.fromInt(aEvent.getType().getNumber()).orNull(),
						                          Optional.<UUID>absent(),
						                          aEvent.getId(),
						                          0,
						                          Optional.<byte[]>absent(),
						                          Optional.<TransactionData>absent());
						break;
					case STARTED:
						aRecord = new TxLogRecord(aEvent.getLogId(),
						                          TxLogRecord.RecordType.Started,
						                          Optional.of(Cores.uuid(aEvent.getExtension(ProtobufLogging.txid))),
						                          aEvent.getId(),
						                          0,
						                          Optional.<byte[]>absent(),
						                          Optional.<TransactionData>absent());
						break;
					case JOIN:
						aRecord = new TxLogRecord(aEvent.getLogId(),
						                          TxLogRecord.RecordType.Join,
						                          Optional.<UUID>absent(),
						                          aEvent.getId(),
						                          aEvent.getExtension(ProtobufLogging.resTxId),
						                          Optional.of(aEvent.getExtension(ProtobufLogging.resId).toByteArray()),
						                          Optional.<TransactionData>absent());
						break;
					case UPDATE:
						// This holds the payload id written by the writer, which must match a
						// payload the input noted earlier in the stream.
						long aOffset = aEvent.getExtension(ProtobufLogging.data);

						Optional<TransactionData> aData = theInput.getData(aOffset);

						if (!aData.isPresent()) {
							throw new IOException("Unknown or malformed tx event record, payload identifier for update event is not recognized");
						}

						aRecord = new TxLogRecord(aEvent.getLogId(),
						                          TxLogRecord.RecordType.Update,
						                          Optional.<UUID>absent(),
						                          aEvent.getId(),
						                          0,
						                          Optional.<byte[]>absent(),
						                          aData);
						break;
					// Any event type not listed above ends reading with an AssertionError.
					default:
						throw new AssertionError();
				}

				return aRecord;
			}
			catch (EOFException e) {
				// a truncated record at the end of the log is treated as an incomplete transaction
				return TxLogRecord.incomplete();
			}
		}
	}
}
