/*
 * Writes and reads transaction log records in which an Update record's payload is stored once, in
 * a separate data block ahead of the first record that refers to it, and later Update records
 * carry only the payload's long id. Writing goes through DefaultWriteFormat and reading through
 * DefaultReadFormat; the single enum constant V1 holds one instance of each plus its header. The
 * LogDataOutput and LogDataInput passed in keep the per-log state of which payload ids have
 * already been written or seen. The reader skips data blocks and then resolves an Update's id
 * against the input.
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
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.UUID;

/**
 * This is different than a normal log format in that when an "update" record is logged its payload is
 * not logged directly with it.  The update record only carries the identifier of its payload.  The payload for the
 * update is logged once, before the first record that uses it.  Subsequent updates with the same identifier reference
 * this payload.  Reading reconstructs this logic.
 *
 */
public enum ReusePayloadLogFormat implements LogFormat<LogDataInput, LogDataOutput> {

	/**
	 * The first version of the ReusePayloadLogFormat
	 */
	V1(1, new DefaultReadFormat(), new DefaultWriteFormat());

	/**
	 * A marker byte to indicate that a log record follows
	 */
	public static byte MARKER_RECORD = 1;
	
	/**
	 * A marker byte to indicate that a data record follows
	 */
	public static byte MARKER_DATA = 2;
	
	/**
	 * The reader and writer hold no fields of their own, so one instance of each is shared by
	 * every log handled through V1.
	 */
	private transient final DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;
	private transient final DataInputProcessor<TxLogRecord, LogDataInput> mReader;
	private transient final LogHeader<ReusePayloadLogFormat> mHeader;

	/**
	 * Create a new ReusePayloadLogFormat with the given read and write formats
	 * @param theReader the read format
	 * @param theWriter the write format
	 */
	ReusePayloadLogFormat(int theVersion, DataInputProcessor<TxLogRecord, LogDataInput> theReader, DataOutputFunnel<TxLogRecord, LogDataOutput>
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
		return "PR Log Format";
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
	public LogHeader<ReusePayloadLogFormat> getHeader() {
		return mHeader;
	}

    /**
     * Each call emits an optional data block followed by exactly one record block, both prefixed
     * by a marker byte.
     */
    private static class DefaultWriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {
        @Override
        public void funnel(TxLogRecord theRecord, LogDataOutput theDataOutput) throws IOException {
        	TxLogRecord aRecord = theRecord;

        	if (theRecord.getType() == TxLogRecord.RecordType.Update) {
        		// An Update record is expected to carry its payload, so getData() must be present
        		// here.
        		long aId = ((TransactionData)theRecord.getData().get()).getId();
	        	// The payload block is written only when the output does not already report this
	        	// id, so repeated updates with one id share a single copy.
	        	if (!theDataOutput.containsData(aId)) {
	        		theDataOutput.markData(aId);
	        		// Data block layout: MARKER_DATA, the long id, a long byte count, then that
	        		// many bytes of format descriptor plus payload.
	        		theDataOutput.write(MARKER_DATA);
	        		theDataOutput.writeLong(aId);

	        		// The payload is buffered first because its length must be written before it;
	        		// up to 10 * 1024 * 1024 = 10485760 bytes stay in memory and larger payloads
	        		// spill to a temporary file.
	        		FileBackedOutputStream os = new FileBackedOutputStream(10 * 1024 * 1024, true);	        			        		
	        		CountingOutputStream cs = new CountingOutputStream(os);
	        		DataOutputStream aDataOutputStream = new DataOutputStream(cs);
	        		InputStream is = null;
	
	        		Closer aCloser = Closer.create();
	        		// Registered first so that the Closer runs it last, after the streams over the
	        		// buffer are closed.
	        		aCloser.register((Closeable) os::reset);
	        		aCloser.register(os);
	        		try {
		        		try {
		        			// The same two-part encoding as the record's own data section:
		        			// serialized format bytes, then the payload written by that format.
		        			aDataOutputStream.write(ByteStreams2.toByteArray(theRecord.getData().get().getFormat()));
		        			theRecord.getData().get().writeTo(aDataOutputStream);
		        		}
		        		finally {
			        		// Closing flushes everything into the buffer, so the count read below
			        		// and the byte source opened next are complete.
			        		aDataOutputStream.close();
		        		}

		        		is = os.asByteSource().openStream();
		        		aCloser.register(is);
		        		
		        		// The count covers both the format bytes and the payload, for example 120
		        		// format bytes plus 900 payload bytes gives 1020.
		        		theDataOutput.writeLong(cs.getCount());
		        		
		        		byte[] aBuffer = new byte[4096];
		        		int aNumRead = -1;
		        		while ((aNumRead = is.read(aBuffer)) != -1) {
		        			theDataOutput.write(aBuffer, 0, aNumRead);
		        		}	        			
	        		}
	        		finally {
	        			// The Closer closes its streams in reverse order of registration: the read
	        			// stream first, then the buffer, and last the buffer reset that deletes any temporary file.
	        			aCloser.close();
	        		}
        		}
        		
        		// The logged record replaces the payload with its id under the Long format, and
        		// the reader swaps the payload back in by that id.
        		aRecord = new TxLogRecord(theRecord.getLogId(), theRecord.getType(), theRecord.getUUID(), theRecord.getTxId(), 
        								  theRecord.getResourceTxId(), theRecord.getResourceId(), 
        								  Optional.of(TransactionData.create(PrimitiveTransactionDataFormats.Long, aId)));        		
        	}

        	// Record layout: marker, type int, log id, UUID flag and two longs, tx id, resource tx
        	// id, short-length resource id, data flag and data.
        	theDataOutput.writeByte(MARKER_RECORD);
        	
            // record type id
			theDataOutput.writeInt(aRecord.getType().toInt());

			// log segment id
			theDataOutput.writeLong(aRecord.getLogId());

			// tx uuid, if applicable
			if (aRecord.getUUID().isPresent()) {
				theDataOutput.writeBoolean(true);
				UUID aId = aRecord.getUUID().get();
				theDataOutput.writeLong(aId.getMostSignificantBits());
				theDataOutput.writeLong(aId.getLeastSignificantBits());
			}
			else {
				theDataOutput.writeBoolean(false);
			}

			// transaction id
			theDataOutput.writeLong(aRecord.getTxId());

			// resource tx id
			theDataOutput.writeLong(aRecord.getResourceTxId());

			// resource id, if applicable
			byte[] aBytes = aRecord.getResourceId().or(new byte[0]);
			// The length is cast to short, so a 3-byte resource id writes 3 followed by the bytes,
			// and an absent id writes 0 and nothing else.
			theDataOutput.writeShort((short)aBytes.length);
			if (aBytes.length > 0) {
				theDataOutput.write(aBytes);
			}

			// data, if applicable
			if (aRecord.getData().isPresent()) {
				TransactionData<?, ?> aData = aRecord.getData().get();

				theDataOutput.writeBoolean(true);

				// For an Update this is the Long format and id set above, not the original
				// payload.
				theDataOutput.write(ByteStreams2.toByteArray(aData.getFormat()));

				aData.writeTo(theDataOutput);
			}
			else {
				theDataOutput.writeBoolean(false);
			}
        }
    }

    /**
     * Parses one record per call, mirroring the writer's order field for field, and fills an
     * Update's payload from the data blocks the input has seen.
     */
    private static class DefaultReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {

        /**
         * Serialization filter for the format object: at depth 1, the top-level object, any class
         * not assignable to TransactionDataFormat is rejected.
         */
        private static ObjectInputFilter.Status checkFormatClass(ObjectInputFilter.FilterInfo theInfo) {
            Class<?> aClass = theInfo.serialClass();
            if (theInfo.depth() == 1 && aClass != null && !TransactionDataFormat.class.isAssignableFrom(aClass)) {
                return ObjectInputFilter.Status.REJECTED;
            }
            ObjectInputFilter aProcessFilter = ObjectInputFilter.Config.getSerialFilter();
            // Everything else goes to the process-wide filter when one is configured, or is left
            // UNDECIDED.
            return aProcessFilter != null ? aProcessFilter.checkInput(theInfo) : ObjectInputFilter.Status.UNDECIDED;
        }

        private TxLogRecord read(DataInput theDataInput) throws IOException {
            int aByte = theDataInput.readInt();

            // The type int must map to a known RecordType, or the stream is reported as malformed.
            Optional<TxLogRecord.RecordType> aRecordType = TxLogRecord.RecordType.fromInt(aByte);

            if (!aRecordType.isPresent()) {
                throw new IOException("Malformed input, cannot recognize record type: " + aByte);
            }

            long aLogId = theDataInput.readLong();

            boolean hasUUID = theDataInput.readBoolean();

            Optional<UUID> aId = Optional.absent();

            if (hasUUID) {
            	aId = Optional.of(new UUID(theDataInput.readLong(), theDataInput.readLong()));
            }

            long aTxId = theDataInput.readLong();

            long aResTxId = theDataInput.readLong();

            int aArraySize = theDataInput.readShort();
            
            Optional<byte[]> aResId = Optional.absent();

            // Only a positive length is followed by bytes, so zero leaves the resource id absent,
            // matching the writer's output for an absent id.
            if (aArraySize > 0) {
	            byte[] arr = new byte[aArraySize];

	            theDataInput.readFully(arr);

	            aResId = Optional.of(arr);
            }

            boolean hasData = theDataInput.readBoolean();

            Optional<TransactionData> aData = Optional.absent();

            if (hasData) {
	            try {
	                // Class names starting with com.clarkparsia are renamed to com.selrobex, so
	                // streams naming those classes still resolve.
	                ObjectInputStream aObjectInput = ObjectInputStreams.transform(
	                                    DataInputToInputStreamAdapter.create(theDataInput),
	                                    Predicates2.Strings.startsWith("com.clarkparsia"),
	                                    Functions2.Strings.replace("clarkparsia", "selrobex")
	                            );
	                // Set before readObject so that the filter applies to the format object read
	                // next.
	                aObjectInput.setObjectInputFilter(DefaultReadFormat::checkFormatClass);

	                TransactionDataFormat aObj = (TransactionDataFormat) aObjectInput.readObject();
	
	                // The format object then reads the payload from the same DataInput.
	                aData = Optional.of(aObj.readFrom(theDataInput));
	            }
	            catch (ClassNotFoundException ce) {
	                // A missing class or an object that is not a TransactionDataFormat both
	                // surface as an IOException with the same message.
	                throw new IOException("Unknown or malformed transaction payload type");
	            }
	            catch (ClassCastException cc) {
	            	throw new IOException("Unknown or malformed transaction payload type");
	            }
            }

            return new TxLogRecord(aLogId, aRecordType.get(), aId, aTxId, aResTxId, aResId, aData);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TxLogRecord processInput(LogDataInput theDataInput) throws IOException {
        	// Any number of data blocks may precede a record; markDataRef lets the input deal with
        	// each one before the next marker byte is read.
        	byte aMarker = theDataInput.readByte();
        	while (aMarker == MARKER_DATA) {
        		theDataInput.markDataRef();
        			
        		aMarker = theDataInput.readByte();
        	}

        	if (aMarker == MARKER_RECORD) {
        		TxLogRecord aRecord = read(theDataInput);
        		
        		if (aRecord.getType() == TxLogRecord.RecordType.Update) {
        			// The writer stored the payload id under the Long format, so the data read
        			// here is a Long.
        			long aId = (Long) aRecord.getData().get().getData();
        			
        			Optional<TransactionData> aData = theDataInput.getData(aId);
        			// An id with no matching data block seen by this input means the log is
        			// inconsistent.
        			if (!aData.isPresent()) {
                        throw new IOException("Malformed or unknown data record");
        			}
        			
        			aRecord = new TxLogRecord(aRecord.getLogId(), aRecord.getType(), aRecord.getUUID(), aRecord.getTxId(), aRecord.getResourceTxId(), aRecord.getResourceId(), aData);
        		}
        		
        		return aRecord;
        	}
        	else {
        		throw new IOException("Malformed log format, unknown record marker byte: " + aMarker);
        	}
        }
    }
}
