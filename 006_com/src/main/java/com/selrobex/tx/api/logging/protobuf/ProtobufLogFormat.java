/*
 * Writes and reads transaction log records as length-prefixed protocol buffer TxEvent messages,
 * using the same data-block scheme as the other log format for Update payloads. Before the first
 * Update with a given payload id, the writer emits a data block holding the payload; the event
 * itself carries only the id. The reader skips data blocks, parses the event with a static
 * extension registry that is filled at class load, and rebuilds a TxLogRecord per event type. The
 * LogDataOutput and LogDataInput hold the state of which payload ids are known.
 */
package com.selrobex.tx.api.logging.protobuf;

import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataOutputFunnel;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * A transaction log format which writes the transaction events using protocol buffers
 */
public enum ProtobufLogFormat implements LogFormat<LogDataInput, LogDataOutput> {

	/**
	 * The first version of the ProtobufLogFormat
	 */
	V1(1, new V1ReadFormat(), new V1WriteFormat());

	/**
	 * A marker byte to indicate that a log record follows
	 */
	public static byte MARKER_RECORD = 1;
	
	/**
	 * A marker byte to indicate that a data record follows
	 */
	public static byte MARKER_DATA = 2;
	
	/**
	 * The writer and reader hold no fields of their own and are shared by every log handled
	 * through V1.
	 */
	private transient final DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;

	private transient final DataInputProcessor<TxLogRecord, LogDataInput> mReader;

	/**
	 * The extension registry which includes the extensions for each tx event type
	 */
	private static ExtensionRegistry EXTENSION_REGISTRY = ExtensionRegistry.newInstance();
	
	private transient final LogHeader<ProtobufLogFormat> mHeader;

	static {
		// The reader's parse needs these extensions registered to read the per-type fields such as
		// resId and data.
		ProtobufLogging.registerAllExtensions(EXTENSION_REGISTRY);
	}

	/**
	 * Create a new ProtobufLogFormat with the given read and write formats
	 * @param theReader the read format
	 * @param theWriter the write format
	 */
	ProtobufLogFormat(int theVersion, DataInputProcessor<TxLogRecord, LogDataInput> theReader, DataOutputFunnel<TxLogRecord, LogDataOutput>
			theWriter) {
		mReader = theReader;
		mWriter = theWriter;
		// The header is built from the version number and this constant, which lets a reader match
		// a log to its format.
		mHeader = LogHeader.create(theVersion, this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "Protobuf Log Format";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeTo(TxLogRecord theData, LogDataOutput theOutput) throws IOException {
		mWriter.funnel(theData, theOutput);
	}

	/**
	 * {@inheritDoc}
	 */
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
     * The write format for the first version
     */
    private static final class V1WriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {


        /**
         * {@inheritDoc}
         */
        @Override
        public void funnel(TxLogRecord theData, LogDataOutput theOutput) throws IOException {

        	// A data block is written only for an Update whose payload id the output does not
        	// already report.
        	if (theData.getType() == TxLogRecord.RecordType.Update && !theOutput.containsData(((TransactionData)theData.getData().get()).getId())) {
        		TransactionData aData = (TransactionData<?, ?>) theData.getData().get();
        		
        		theOutput.markData(aData.getId());
        		
        		// Data block layout: MARKER_DATA, the long id, a long byte count, then the format
        		// descriptor bytes followed by the payload.
        		theOutput.writeByte(MARKER_DATA);
        		theOutput.writeLong(aData.getId());
        		
        		// Payloads up to 10485760 bytes are buffered in memory and larger ones in a
        		// temporary file, because the length has to be written before the bytes.
        		FileBackedOutputStream os = new FileBackedOutputStream(10 * 1024 * 1024, true);
        		CountingOutputStream cs = new CountingOutputStream(os);
        		DataOutputStream aDataOutputStream = new DataOutputStream(cs);

        		Closer aCloser = Closer.create();
        		aCloser.register(os);
        		try {
	        		try {
	        			aDataOutputStream.write(ByteStreams2.toByteArray(aData.getFormat()));
		        		aData.writeTo(aDataOutputStream);
	        		}
	        		finally {
	        			// Closing flushes everything into the buffer, so the count and the byte
	        			// source below are complete.
	        			aDataOutputStream.close();
	        		}
	        		
	        		InputStream is = os.asByteSource().openStream();
	        		aCloser.register(is);

	        		// The count covers the format bytes plus the payload.
	        		theOutput.writeLong(cs.getCount());
	        		
	        		byte[] aBuffer = new byte[4096];
	        		int aNumRead = -1;
	        		while ((aNumRead = is.read(aBuffer)) != -1) {
	        			theOutput.write(aBuffer, 0, aNumRead);
	        		}
        		}
        		finally {
        			try {
        				aCloser.close();
        			}
        			finally {
        				// Runs even if closing fails, releasing the buffer and deleting any
        				// temporary file.
        				os.reset();
        			}
        		}
        	}
        	
        	ProtobufLogging.TxEvent.Builder aBuilder = ProtobufLogging.TxEvent.newBuilder()
							                    			.setLogId(theData.getLogId())
							                    			.setId(theData.getTxId())
							                    			.setType(ProtobufLogging.RecordType.valueOf(theData.getType().toInt()));
	
	        // Only Join, Started and Update add extension fields; all other types are written with
	        // log id, tx id and type alone.
	        switch (theData.getType()) {
	            case Join:
	                // A Join record must carry a resource id here.
	                aBuilder.setExtension(ProtobufLogging.resId, ByteString.copyFrom(theData.getResourceId().get()));
	                aBuilder.setExtension(ProtobufLogging.resTxId, theData.getResourceTxId());
	                break;
	            case Started:
	                aBuilder.setExtension(ProtobufLogging.txid, Cores.uid(theData.getUUID().get()));
	                break;
	            case Update:
	            	// An Update event carries only the payload id, never the payload itself.
	            	aBuilder.setExtension(ProtobufLogging.data, ((TransactionData)theData.getData().get()).getId());
	            	break;
	        }
        
	        theOutput.writeByte(MARKER_RECORD);
			
			byte[] aBytes = aBuilder.build().toByteArray();
			// Varint length prefix, for example a 200-byte message is preceded by the two bytes
			// 0xC8 0x01.
			Protobuf.writeRawVarint32(theOutput, aBytes.length);
			theOutput.write(aBytes);
        }
    }

    /**
     * The read format for the first version
     */
    private static final class V1ReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {

        /**
         * {@inheritDoc}
         */
        @Override
        public TxLogRecord processInput(LogDataInput theInput) throws IOException {
        	// Data blocks before a record are handed to markDataRef one at a time until a
        	// different marker byte appears.
        	byte aMarker = theInput.readByte();
        	while (aMarker == MARKER_DATA) {
        		theInput.markDataRef();
        			
        		aMarker = theInput.readByte();
        	}
        	
        	if (aMarker == MARKER_RECORD) {
        		int aLen = Protobuf.readRawVarint32(theInput);
        		byte[] bytes = new byte[aLen];
        		theInput.readFully(bytes);
        		// Parsing with EXTENSION_REGISTRY makes the extensions set by the writer readable
        		// through getExtension.
        		ProtobufLogging.TxEvent aEvent = ProtobufLogging.TxEvent.getDefaultInstance().newBuilderForType().mergeFrom(bytes, EXTENSION_REGISTRY).build();
        		
	
	            switch (aEvent.getType()) {
	                case JOIN:
	                    return new TxLogRecord(aEvent.getLogId(),
	                                           TxLogRecord.RecordType.Join,
	                                           Optional.absent(),
	                                           aEvent.getId(),
	                                           aEvent.getExtension(ProtobufLogging.resTxId),
	                                           Optional.of(((ByteString)aEvent.getExtension(ProtobufLogging.resId)).toByteArray()),
	                                           Optional.absent());
	                case PREPARE:
	                case COMMIT:
	                case ROLLBACK:
	                case COMPLETE:
	                case DATA_COMPLETE:
	                case DONE:
	                    // These types carry no extensions, so the record type is recovered from
	                    // its number and the resource tx id is set to 0.
	                    return new TxLogRecord(aEvent.getLogId(),
	                                           TxLogRecord.RecordType.fromInt(aEvent.getType().getNumber()).orNull(),
	                                           Optional.absent(),
	                                           aEvent.getId(),
	                                           0L,
	                                           Optional.absent(),
	                                           Optional.absent());
	                case STARTED:
	                    return new TxLogRecord(aEvent.getLogId(),
	                                           TxLogRecord.RecordType.Started,
	                                           Optional.of(Cores.uuid(aEvent.getExtension(ProtobufLogging.txid))),
	                                           aEvent.getId(),
	                                           0L,
	                                           Optional.absent(),
	                                           Optional.absent());
	                case UPDATE:
	                	// The payload comes from a data block the input has already seen, looked
	                	// up by the id in the data extension.
	                	Optional<TransactionData> aData = theInput.getData(aEvent.getExtension(ProtobufLogging.data));
	                	
	                	if (!aData.isPresent()) {
	                		throw new IOException("Unknown or malformed tx event record, payload identifier for update event is not recognized");
	                	}                	
	                	
	                	return new TxLogRecord(aEvent.getLogId(), TxLogRecord.RecordType.Update, Optional.absent(), aEvent.getId(),
	                								 0L, Optional.absent(), aData);
	            }
	
	            // Reached only when the event type matches none of the cases above.
	            throw new AssertionError();
        	}
        	else {
        		throw new IOException("Malformed log format, unknown record marker byte: " + aMarker);
        	}
        }
    }
}
