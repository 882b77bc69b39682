package com.selrobex.tx.api.logging.impl.disk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.common.io.LittleEndianDataInputStream;
import net.openhft.hashing.LongHashFunction;

/**
 * Reads the log entries that {@link DiskTxLogDataOutput} writes. Each entry is a sequence of blocks
 * <pre>
 * | block length (2 bytes) | data | zero padding to a multiple of 4 bytes |
 * | rounded length / 4, or'd with the incomplete flag (2 bytes) | xxHash of data and padding (4 bytes) |
 * </pre>
 * in little-endian order; the data of an entry's blocks, joined, is handed to an {@link EntryProcessor}.
 * A zero block length, or the end of the input, ends the log (files written by direct I/O are zero
 * padded to the file system block size).
 */
final class DiskTxLogDataInput {

    /**
     * Receives the log entries one by one.
     */
    interface EntryProcessor {
        /**
         * @param logEntry the data of one entry
         * @return whether to go on with the next entry
         */
        <T extends InputStream & DataInput> boolean process(T logEntry) throws IOException;
    }

    private DiskTxLogDataInput() {
        throw new AssertionError("no instances");
    }

    /**
     * Read the entries of the log from the input and hand them to the processor, until the log ends
     * or the processor returns false.
     *
     * @throws IOException if the input can't be read, a block is cut short, or a block's hash does
     *                     not match its data
     */
    static void process(final InputStream theInput, final EntryProcessor theProcessor) throws IOException {
        final LongHashFunction aHasher = LongHashFunction.xx();
        final ByteArrayOutputStream aEntry = new ByteArrayOutputStream();
        final byte[] aShort = new byte[2];
        final byte[] aTrailer = new byte[6];

        while (true) {
            final int aRead = readFully(theInput, aShort, 0, 2);
            if (aRead == 0 && aEntry.size() == 0) {
                return;
            }
            if (aRead < 2) {
                throw new EOFException("The transaction log ends inside a block");
            }
            final int aBlockSize = ByteBuffer.wrap(aShort).order(ByteOrder.LITTLE_ENDIAN).getChar();
            if (aBlockSize == 0) {
                if (aEntry.size() != 0) {
                    throw new EOFException("The transaction log ends inside an entry");
                }
                return;
            }

            final int aRoundedSize = (aBlockSize + DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES - 1) / DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES * DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES;
            final byte[] aData = new byte[aRoundedSize];
            if (readFully(theInput, aData, 0, aRoundedSize) < aRoundedSize
                || readFully(theInput, aTrailer, 0, aTrailer.length) < aTrailer.length) {
                throw new EOFException("The transaction log ends inside a block");
            }

            final ByteBuffer aTrailerBuffer = ByteBuffer.wrap(aTrailer).order(ByteOrder.LITTLE_ENDIAN);
            final int aField4 = aTrailerBuffer.getChar();
            final int aHash = aTrailerBuffer.getInt();
            if ((aField4 & ~DiskTxLogDataOutput.FIELD_4_INCOMPLETE_FLAG) != aRoundedSize / DiskTxLogDataOutput.BLOCK_ROUNDING_BYTES) {
                throw new IOException("Corrupt transaction log block: its length fields disagree");
            }
            if ((int) aHasher.hashBytes(aData, 0, aRoundedSize) != aHash) {
                throw new IOException("Corrupt transaction log block: its hash does not match its data");
            }

            aEntry.write(aData, 0, aBlockSize);
            if ((aField4 & DiskTxLogDataOutput.FIELD_4_INCOMPLETE_FLAG) == 0) {
                // the entry is read little-endian, as DiskTxLogDataOutput writes it
                final boolean aGoOn = theProcessor.process(new LittleEndianDataInputStream(new ByteArrayInputStream(aEntry.toByteArray())));
                aEntry.reset();
                if (!aGoOn) {
                    return;
                }
            }
        }
    }

    /**
     * @return the number of bytes read, fewer than asked only at the end of the input
     */
    private static int readFully(final InputStream theInput, final byte[] theBuffer, final int theOffset, final int theLength) throws IOException {
        int aTotal = 0;
        while (aTotal < theLength) {
            final int aRead = theInput.read(theBuffer, theOffset + aTotal, theLength - aTotal);
            if (aRead < 0) {
                break;
            }
            aTotal += aRead;
        }
        return aTotal;
    }
}
