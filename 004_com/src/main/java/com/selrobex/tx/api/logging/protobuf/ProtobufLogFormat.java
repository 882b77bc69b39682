/*
 * Reads and writes transaction log records in a binary layout built on protobuf messages, with one
 * enum constant per on-disk version, each pairing a reader with a writer. writeTo and readFrom
 * hand the record or stream straight to that constant's writer or reader. On write, an Update
 * record whose data id the output has not yet marked is preceded by a data block, then every
 * record is written as a record marker, a varint32 length and the encoded TxEvent. On read, the
 * data blocks before a record go to markDataRef, the event is parsed with the shared extension
 * registry, and Update ids are resolved through the input's getData. V2 differs from V1 only in
 * also storing the transaction UUID on Done records.
 */
package com.selrobex.tx.api.logging.protobuf;

import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputProcessor;
import com.selrobex.common.io.DataOutputFunnel;
import com.selrobex.common.io.OutputStreamDataOutput;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protobuf.io.Protobuf;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.selrobex.tx.api.logging.io.LogDataOutput;
import com.google.common.io.ByteSource;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Optional;

/**
 * Defines an implementation of handling processing of the protobuf based log operations.
 */
public enum ProtobufLogFormat implements LogFormat<TxLogRecord, LogDataInput, LogDataOutput> {
    /**
     * Version 1 stores an extension only for Started, Join and Update events, so a Done record is
     * written and read back without a UUID.
     */
    V1(1,
       new V1ReadFormat(),
       new V1WriteFormat()),

    /**
     * Version 2 also stores the txid extension on Done events, so a Done record keeps its UUID
     * through a write and read.
     */
    V2(2,
       new V2ReadFormat(),
       new V2WriteFormat());

    /**
     * Marker byte indicating a transaction log record
     */
    public static byte MARKER_RECORD = 0x01;

    /**
     * Marker byte indicating transaction data
     */
    public static byte MARKER_DATA = 0x02;

    /**
     * The protobuf extension registry so log type extensions can be parsed
     */
    private static ExtensionRegistry EXTENSION_REGISTRY = ExtensionRegistry.newInstance();
    static {
        // Enum constants are built before this static field is set, so constructors must not touch
        // the registry; the readers use it only when parsing, after class initialisation has
        // finished.
        ProtobufLogging.registerAllExtensions(EXTENSION_REGISTRY);
    }

    /**
     * For serializing log records
     */
    private transient final DataOutputFunnel<TxLogRecord, LogDataOutput> mWriter;

    /**
     * For reading log records
     */
    private transient final DataInputProcessor<TxLogRecord, LogDataInput> mReader;

    /**
     * The derived log header for the constant/enumeration.
     */
    private final transient LogHeader<ProtobufLogFormat> mHeader;

    /**
     * Each constant keeps its own reader and writer, so the version used to read a log decides
     * which of the nested formats parses it.
     */
    ProtobufLogFormat(final int theVersion,
                      final DataInputProcessor<TxLogRecord, LogDataInput> theReader,
                      final DataOutputFunnel<TxLogRecord, LogDataOutput> theWriter) {
        mReader = theReader;
        mWriter = theWriter;

        // The header is built from the version number and the constant itself, tying the header to
        // the format that can read the log.
        mHeader = LogHeader.create(theVersion, this);
    }


    @Override
    public String toString() {
        return "Protobuf Log Format";
    }

    @Override
    public void writeTo(final TxLogRecord theData, final LogDataOutput theOutput) throws IOException {
        // Delegates to the version's writer, which may emit a data block before the record itself.
        mWriter.funnel(theData, theOutput);
    }

    @Override
    public TxLogRecord readFrom(final LogDataInput theInput) throws IOException {
        // Delegates to the version's reader; an EOF in the middle of a record comes back as
        // TxLogRecord.incomplete() rather than as an exception.
        return mReader.processInput(theInput);
    }

    @Override
    public LogHeader<ProtobufLogFormat> getHeader() {
        return mHeader;
    }

    /**
     * Implementation of the format for writing out the version 1 of the tx log format
     */
    private static final class V1WriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {
        @Override
        public void funnel(final TxLogRecord theData, final LogDataOutput theOutput) throws IOException {
            // Only Update records carry data, and the && short-circuit means getData().get() is
            // reached only for them. The containsData check writes each data id once per output:
            // two Updates that both reference data id 7 give one data block, then two records that
            // each hold only the id.
            if (theData.getType() == TxLogRecord.RecordType.Update && !theOutput.containsData(theData.getData().get().getId())) {
                final TransactionData aData = theData.getData().get();
                // Marking before writing means any later Update with the same id skips the block.
                theOutput.markData(aData.getId());

                theOutput.writeByte(MARKER_DATA);
                theOutput.writeLong(aData.getId());

                // Record the data out to a temp file, then copy it as a big block to the
                // output log. This keeps the data in the log grouped together
                try (ByteSourceOutputStream os = ByteSourceOutputStream.deleteOnClose(10485760)) {
                    // The data goes to a buffer first because its total length must be written as
                    // a long before its bytes.
                    try (DataOutputStream dataOutput = new DataOutputStream(os)) {
                        // The block body is the bytes from getFormat followed by the data's own
                        // serialisation, in that order.
                        dataOutput.write(ByteStreams2.toByteArray(aData.getFormat()));
                        aData.writeTo(dataOutput);

                        // Flushing makes sure every byte written has reached os before its size is
                        // taken below; a short count would misframe the rest of the log.
                        dataOutput.flush();

                        ByteSource source = os.asByteSource();
                        // The long byte count lets a reader find where the block ends and the next
                        // marker byte starts.
                        theOutput.writeLong(source.size());
                        // The copy runs inside both try blocks because the buffer is deleted when
                        // os closes.
                        source.copyTo(new OutputStreamDataOutput(theOutput));
                    }
                }
            }

            // Every event carries the log id, the transaction id and the type. The type goes
            // through its int value; a number with no protobuf enum value gives null from valueOf,
            // and setType then throws.
            ProtobufLogging.TxEvent.Builder aBuilder = ProtobufLogging.TxEvent.newBuilder()
                                              .setLogId(theData.getLogId())
                                              .setId(theData.getTxId())
                                              .setType(ProtobufLogging.RecordType.valueOf(theData.getType().toInt()));

            // Types not listed here (such as Commit or Prepare) carry only the common fields.
            switch (theData.getType()) {
                case Started: {
                    aBuilder.setExtension(ProtobufLogging.txid, Cores.uid(theData.getUUID().get()));
                    break;
                }
                case Join: {
                    // copyFrom copies the resource id, so later changes to the caller's array do
                    // not alter the event.
                    aBuilder.setExtension(ProtobufLogging.resId, ByteString.copyFrom(theData.getResourceId().get()));
                    aBuilder.setExtension(ProtobufLogging.resTxId, theData.getResourceTxId());
                    break;
                }
                case Update: {
                    // Only the data id goes into the event; the reader matches it to a block seen
                    // earlier in the same log.
                    aBuilder.setExtension(ProtobufLogging.data, theData.getData().get().getId());
                    break;
                }
            }

            // The frame is the marker, a varint32 length and the message bytes. A 45-byte event is
            // written as 0x01, 0x2D and 45 bytes; a 300-byte event gets a two-byte length, 0xAC
            // 0x02.
            theOutput.writeByte(MARKER_RECORD);
            byte[] bytes = aBuilder.build().toByteArray();

            Protobuf.writeRawVarint32(theOutput, bytes.length);
            theOutput.write(bytes);
        }
    }


    /**
     * Format implementation for reading back the version 1 of the tx log format
     */
    private static final class V1ReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {
        @Override
        public TxLogRecord processInput(final LogDataInput theInput) throws IOException {
            // This first read sits outside the try, so an EOF exactly at a record boundary reaches
            // the caller as EOFException (a clean end of log), while EOF further on is turned into
            // an incomplete record.
            byte aMark = theInput.readByte();

            try {
                // Any number of data blocks may come before a record, and each is handed to
                // markDataRef. The next readByte only finds a marker if markDataRef has consumed
                // the block's id, length and bytes.
                while (aMark == MARKER_DATA) {
                    // Count the references to each data record
                    theInput.markDataRef();

                    aMark = theInput.readByte();
                }

                // Any byte other than the two markers means the stream is not at a frame boundary.
                if (aMark != MARKER_RECORD) {
                    throw new IOException("Malformed log format, unknown record marker byte: " + aMark);
                }

                // The length comes first and sizes the buffer exactly; a log cut short inside the
                // body ends in EOFException and so in the catch below.
                byte[] bytes = new byte[Protobuf.readRawVarint32(theInput)];
                theInput.readFully(bytes);

                // Parsing with the registry fills in the extensions; without it they would be left
                // as unknown fields and getExtension would return defaults.
                final ProtobufLogging.TxEvent aEvent = ProtobufLogging.TxEvent.getDefaultInstance().newBuilderForType().mergeFrom(bytes, EXTENSION_REGISTRY).build();

                // In V1, DONE is in the group with no extension, matching a writer that stores
                // none for it. fromInt gives a null type if no RecordType has that number.
                switch (aEvent.getType()) {
                    case COMMIT:
                    case COMPLETE:
                    case DONE:
                    case ROLLBACK:
                    case PREPARE:
                    case DATA_COMPLETE:
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.fromInt(aEvent.getType().getNumber()).orElse(null),
                                               Optional.empty(),
                                               aEvent.getId(), 0,
                                               Optional.empty(),
                                               Optional.empty());
                    // The stored txid is turned back into the UUID that the writer took from
                    // getUUID.
                    case STARTED:
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.Started,
                                               Optional.of(Cores.uuid((Core.UID) aEvent.getExtension(ProtobufLogging.txid))),
                                               aEvent.getId(), 0,
                                               Optional.empty(),
                                               Optional.empty());
                    // The resource transaction id and a copy of the resource id bytes both come
                    // from extensions that the writer set for Join.
                    case JOIN:
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.Join,
                                               Optional.empty(),
                                               aEvent.getId(),
                                               (Long) aEvent.getExtension(ProtobufLogging.resTxId),
                                               Optional.of(((ByteString) aEvent.getExtension(ProtobufLogging.resId)).toByteArray()),
                                               Optional.empty());
                    // The event holds only a data id; getData looks it up among data the input has
                    // already seen. An absent id, for example one whose block was never written to
                    // this log, is treated as corruption.
                    case UPDATE:
                        final Long aId = aEvent.getExtension(ProtobufLogging.data);
                        final Optional<TransactionData> aTxData = theInput.getData(aId);
                        if (!aTxData.isPresent()) {
                            throw new IOException("Unknown or malformed tx event record, payload identifier for update event is not recognized");
                        }
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.Update,
                                               Optional.empty(),
                                               aEvent.getId(),
                                               0,
                                               Optional.empty(),
                                               aTxData);
                }

                // should never get here
                throw new AssertionError();
            }
            catch (EOFException e) {
                // need to make sure we are not in the middle of a record
                return TxLogRecord.incomplete();
            }
        }
    }

    /**
     * Implementation of the format for writing out the version 2 of the tx log format
     */
    private static final class V2WriteFormat implements DataOutputFunnel<TxLogRecord, LogDataOutput> {
        /**
         * Same framing as V1WriteFormat; only the extensions set for Done differ.
         */
        @Override
        public void funnel(final TxLogRecord theData, final LogDataOutput theOutput) throws IOException {
            // As in V1, a data block is written only the first time its id is seen on this output.
            if (theData.getType() == TxLogRecord.RecordType.Update && !theOutput.containsData(theData.getData().get().getId())) {
                final TransactionData aData = theData.getData().get();
                theOutput.markData(aData.getId());

                theOutput.writeByte(MARKER_DATA);
                theOutput.writeLong(aData.getId());

                // Record the data out to a temp file, then copy it as a big block to the
                // output log. This keeps the data in the log grouped together
                try (ByteSourceOutputStream os = ByteSourceOutputStream.deleteOnClose(10485760)) {
                    try (DataOutputStream dataOutput = new DataOutputStream(os)) {
                        dataOutput.write(ByteStreams2.toByteArray(aData.getFormat()));
                        aData.writeTo(dataOutput);

                        dataOutput.flush();

                        ByteSource source = os.asByteSource();
                        theOutput.writeLong(source.size());
                        source.copyTo(new OutputStreamDataOutput(theOutput));
                    }
                }
            }

            ProtobufLogging.TxEvent.Builder aBuilder = ProtobufLogging.TxEvent.newBuilder()
                                              .setLogId(theData.getLogId())
                                              .setId(theData.getTxId())
                                              .setType(ProtobufLogging.RecordType.valueOf(theData.getType().toInt()));

            // Started and Done both require getUUID to be present; an empty Optional makes get()
            // throw here and nothing of the event frame is written.
            switch (theData.getType()) {
                case Started:
                case Done:
                    aBuilder.setExtension(ProtobufLogging.txid, Cores.uid(theData.getUUID().get()));
                    break;
                case Join:
                    aBuilder.setExtension(ProtobufLogging.resId, ByteString.copyFrom(theData.getResourceId().get()));
                    aBuilder.setExtension(ProtobufLogging.resTxId, theData.getResourceTxId());
                    break;
                case Update:
                    aBuilder.setExtension(ProtobufLogging.data, theData.getData().get().getId());
                    break;
            }

            // The record frame matches V1, so the two versions differ only in the contents of the
            // event.
            theOutput.writeByte(MARKER_RECORD);
            byte[] bytes = aBuilder.build().toByteArray();

            Protobuf.writeRawVarint32(theOutput, bytes.length);
            theOutput.write(bytes);
        }
    }


    /**
     * Format implementation for reading back the version 2 of the tx log format
     */
    private static final class V2ReadFormat implements DataInputProcessor<TxLogRecord, LogDataInput> {
        @Override
        public TxLogRecord processInput(final LogDataInput theInput) throws IOException {
            // As in V1, EOF before the first byte of a frame propagates, while EOF later is
            // reported as an incomplete record.
            byte aMark = theInput.readByte();

            try {
                // Data blocks ahead of the record are handed to markDataRef one by one until a
                // record marker appears.
                while (aMark == MARKER_DATA) {
                    // Count the references to each data record
                    theInput.markDataRef();

                    aMark = theInput.readByte();
                }

                if (aMark != MARKER_RECORD) {
                    throw new IOException("Malformed log format, unknown record marker byte: " + aMark);
                }

                // The varint length sizes the read; a short body surfaces as EOFException.
                byte[] bytes = new byte[Protobuf.readRawVarint32(theInput)];
                theInput.readFully(bytes);

                final ProtobufLogging.TxEvent aEvent = ProtobufLogging.TxEvent.getDefaultInstance().newBuilderForType().mergeFrom(bytes, EXTENSION_REGISTRY).build();

                // DONE is left out of this group because V2 events for Done carry a txid.
                switch (aEvent.getType()) {
                    case COMMIT:
                    case COMPLETE:
                    case ROLLBACK:
                    case PREPARE:
                    case DATA_COMPLETE:
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.fromInt(aEvent.getType().getNumber()).orElse(null), Optional.empty(),
                                               aEvent.getId(),
                                               0,
                                               Optional.empty(),
                                               Optional.empty());
                    case STARTED:
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.Started,
                                               Optional.of(Cores.uuid((Core.UID) aEvent.getExtension(ProtobufLogging.txid))),
                                               aEvent.getId(),
                                               0,
                                               Optional.empty(),
                                               Optional.empty());
                    // The type comes from fromInt on the event number, and the UUID is read back
                    // from the txid extension that V2WriteFormat set for Done.
                    case DONE:
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.fromInt(aEvent.getType().getNumber()).orElse(null),
                                               Optional.of(Cores.uuid((Core.UID) aEvent.getExtension(ProtobufLogging.txid))),
                                               aEvent.getId(),
                                               0,
                                               Optional.empty(),
                                               Optional.empty());
                    case JOIN:
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.Join,
                                               Optional.empty(),
                                               aEvent.getId(),
                                               (Long) aEvent.getExtension(ProtobufLogging.resTxId),
                                               Optional.of(((ByteString) aEvent.getExtension(ProtobufLogging.resId)).toByteArray()),
                                               Optional.empty());
                    // Resolution matches V1: the data id must belong to a block this input has
                    // already seen, or the record is rejected.
                    case UPDATE:
                        final Long aId = aEvent.getExtension(ProtobufLogging.data);
                        final Optional<TransactionData> aTxData = theInput.getData(aId);
                        if (!aTxData.isPresent()) {
                            throw new IOException("Unknown or malformed tx event record, payload identifier for update event is not recognized");
                        }
                        return new TxLogRecord(aEvent.getLogId(),
                                               TxLogRecord.RecordType.Update,
                                               Optional.empty(),
                                               aEvent.getId(),
                                               0,
                                               Optional.empty(),
                                               aTxData);
                }

                // should never get here
                throw new AssertionError();
            }
            catch (EOFException e) {
                // need to make sure we are not in the middle of a record
                return TxLogRecord.incomplete();
            }
        }
    }
}
