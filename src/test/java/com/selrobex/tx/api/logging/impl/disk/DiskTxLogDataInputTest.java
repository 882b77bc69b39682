/*
 * Tests the disk transaction log. Entries written through DiskTxLogDataOutput into a 64-byte
 * buffer are split across blocks, and DiskTxLogDataInput.process must read them back in order. A
 * block with one flipped bit must be rejected with an IOException. Further tests check the length
 * of the stream that SkippingFileTxLogReader.asStream returns between two offsets. They also check
 * that the V1 format reads back an update record but refuses another serializable object placed
 * where the data format belongs, without ever deserializing it.
 */
package com.selrobex.tx.api.logging.impl.disk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.selrobex.tx.api.util.PrimitiveTransactionDataFormats;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * The entries the disk transaction log writes are read back as they were written.
 */
public class DiskTxLogDataInputTest {

    /**
     * A log written through a small buffer, so that entries are split into several blocks.
     */
    private static final class Log {
        final ByteArrayOutputStream mFile = new ByteArrayOutputStream();
        /**
         * The buffer holds only 64 bytes, so the 68-byte text of the second entry cannot fit into
         * one block.
         */
        final ByteBuffer mBuffer = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        /**
         * flush is handed to the output as its callback; it appends the filled part of the buffer
         * to mFile and clears the buffer for the next block.
         */
        final DiskTxLogDataOutput mOutput = new DiskTxLogDataOutput(mBuffer, this::flush);

        void flush() {
            mFile.write(mBuffer.array(), 0, mBuffer.position());
            mBuffer.clear();
        }

        /**
         * Each entry is a long id, an int byte length and the UTF-8 text, framed by beginLogEntry
         * and endLogEntry; read parses the same layout in the same order.
         */
        void entry(final long theId, final String theText) throws IOException {
            mOutput.beginLogEntry();
            mOutput.writeLong(theId);
            final byte[] aText = theText.getBytes(StandardCharsets.UTF_8);
            mOutput.writeInt(aText.length);
            mOutput.write(aText);
            mOutput.endLogEntry();
        }

        byte[] bytes() {
            // The last, partly filled block is still in the buffer, so it has to be flushed before
            // the bytes are taken.
            flush();
            return mFile.toByteArray();
        }
    }

    /**
     * A serializable value that is not a transaction data format, noting when it is deserialized.
     */
    private static final class NotAFormat implements Serializable {
        static volatile boolean sRead;

        /**
         * sRead is set only when deserialization actually reaches this class, so the last test can
         * tell whether the reader ever created the object.
         */
        private void readObject(final ObjectInputStream theIn) throws IOException, ClassNotFoundException {
            theIn.defaultReadObject();
            sRead = true;
        }
    }

    private static List<String> read(final byte[] theLog) throws IOException {
        final List<String> aEntries = new ArrayList<>();
        DiskTxLogDataInput.process(new ByteArrayInputStream(theLog), new DiskTxLogDataInput.EntryProcessor() {
            @Override
            public <T extends InputStream & DataInput> boolean process(final T theEntry) throws IOException {
                final long aId = theEntry.readLong();
                final byte[] aText = new byte[theEntry.readInt()];
                theEntry.readFully(aText);
                aEntries.add(aId + ":" + new String(aText, StandardCharsets.UTF_8));
                return true;
            }
        });
        return aEntries;
    }

    @Test
    public void entriesRoundTripAcrossBlocks() throws IOException {
        final Log aLog = new Log();
        final String aLong = "a record whose payload does not fit into one block of the log buffer";
        aLog.entry(1L, "begin");
        aLog.entry(2L, aLong);
        aLog.entry(3L, "commit");

        assertEquals(List.of("1:begin", "2:" + aLong, "3:commit"), read(aLog.bytes()));
    }

    @Test
    public void corruptBlockIsRejected() throws IOException {
        final Log aLog = new Log();
        aLog.entry(7L, "update");
        final byte[] aBytes = aLog.bytes();
        // Flips one bit of the fifth byte of the written log, so that the block no longer matches
        // its hash.
        aBytes[4] ^= 0x40;

        try {
            read(aBytes);
            fail("A block whose hash does not match its data must not be read");
        }
        catch (IOException theE) {
            // expected: the corrupt block is reported
        }
    }

    @Test
    public void skippingStreamStopsAtTheEndOffset() throws IOException {
        final ByteArrayDataOutput aOut = ByteStreams.newDataOutput();
        LogFormats.writeHeader(DefaultLogFormat.V1.getHeader(), aOut);
        // The header length is measured from the bytes written so far, before the 100 zero bytes
        // are appended.
        final int aHeaderLength = aOut.toByteArray().length;
        aOut.write(new byte[100]);
        final File aFile = File.createTempFile("skipping", ".log");
        aFile.deleteOnExit();
        Files.write(aOut.toByteArray(), aFile);

        // The two offsets are 20 bytes apart, and the stream, read to its end, is expected to hold
        // the header length plus those 20 bytes.
        try (InputStream aIn = SkippingFileTxLogReader.asStream(aFile, aHeaderLength + 10, aHeaderLength + 30)) {
            assertEquals(aHeaderLength + 20, ByteStreams.toByteArray(aIn).length);
        }
    }

    @Test
    public void updateRecordReadsBackOnlyItsDataFormat() throws IOException {
        final ByteArrayDataOutput aOut = ByteStreams.newDataOutput();
        DefaultLogFormat.V1.writeTo(TxLogRecord.update(TransactionData.create(PrimitiveTransactionDataFormats.String, "added"), 5), aOut);
        final byte[] aRecord = aOut.toByteArray();
        assertEquals("added", DefaultLogFormat.V1.readFrom(ByteStreams.newDataInput(aRecord)).getData().get().getData());

        // the same record with another serializable object where the format stands
        final byte[] aFormat = ByteStreams2.toByteArray(PrimitiveTransactionDataFormats.String);
        // Finds the serialized String format inside the record bytes, so that another object can
        // be spliced in at exactly that spot.
        final int aAt = Bytes.indexOf(aRecord, aFormat);
        // The new record is the bytes before the format, then the serialized NotAFormat, then the
        // bytes after the format, so only the object in the format's place changes.
        final byte[] aOther = Bytes.concat(Arrays.copyOf(aRecord, aAt),
                                           ByteStreams2.toByteArray(new NotAFormat()),
                                           Arrays.copyOfRange(aRecord, aAt + aFormat.length, aRecord.length));
        try {
            DefaultLogFormat.V1.readFrom(ByteStreams.newDataInput(aOther));
            fail("A record whose format is not a transaction data format must not be read");
        }
        catch (IOException theE) {
            // Rejecting the record is not enough: sRead must stay false, so the reader has to
            // refuse the class before that object's readObject runs.
            assertFalse("Only a transaction data format may be deserialized from a log record", NotAFormat.sRead);
        }
    }
}
