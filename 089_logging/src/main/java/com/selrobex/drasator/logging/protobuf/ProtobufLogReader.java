/*
 * Reads the binary log format: one size-delimited Header message followed by size-delimited
 * KernelEvent messages, each turned back into a KernelEvent lazily as the caller iterates. read
 * consumes the header and returns a ReaderIteration on the same stream, whose computeNext pulls
 * one message per step and passes it to transform. transform undoes ProtobufLogWriter.transform
 * and is package-visible so the text reader can reuse it for its parsed records.
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.protobuf.io.InputStreamSizeDelimitedProtobufReader;
import com.selrobex.common.protobuf.io.ProtobufReader;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.logging.LogReader;
import com.selrobex.drasator.metadata.ByteIO;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

/**
 * <p>Log reader</p>
 *
 */
public final class ProtobufLogReader implements LogReader {

    /**
     * @see LogReader#read(java.io.InputStream)
     */
    @Override
    public Iteration<KernelEvent, IOException> read(final InputStream theStream) throws IOException {
        // read the header
        ProtobufReader<ProtobufLogging.Header> aReader = new InputStreamSizeDelimitedProtobufReader<ProtobufLogging.Header>(theStream, ProtobufLogging.Header.getDefaultInstance());
        // Reading the header advances the stream past it, so the iteration starts at the first
        // event; its contents are not used here.
        ProtobufLogging.Header aHeader;
        try {
            aHeader = aReader.read();
            if (aHeader == null) {
                throw new IOException("Log header is missing or malformed");
            }
        }
        catch (IOException e) {
            // Both a read failure and a null header surface as this same IOException, so an empty
            // or corrupt start of log gives callers one message.
            throw new IOException("Log header is missing or malformed");
        }

        // The iteration builds its own event reader over the same stream, positioned just after
        // the header.
        return new ReaderIteration(theStream);
    }

    /**
     * <p>Iteration over the kernel events remaining in a protobuf log stream.</p>
     *
     */
    private static final class ReaderIteration extends AbstractIteration<KernelEvent, IOException> {
        /**
         * Closing the iteration closes this stream, which was handed in by the caller of read.
         */
        private final InputStream mStream;
        private final InputStreamSizeDelimitedProtobufReader<ProtobufLogging.KernelEvent> mReader;

        private ReaderIteration(final InputStream theStream) {
            mStream = theStream;
            mReader = new InputStreamSizeDelimitedProtobufReader<ProtobufLogging.KernelEvent>(mStream, ProtobufLogging.KernelEvent.getDefaultInstance());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected KernelEvent computeNext() throws IOException {
            // A null from the reader ends the iteration; a read error propagates as an
            // IOException.
            ProtobufLogging.KernelEvent aRead = mReader.read();
            if (aRead == null) {
                return endOfData();
            }

            return transform(aRead);
        }

        /**
         * Closes the underlying stream.
         */
        public void close() throws IOException {
            mStream.close();
        }
    }

    /**
     * A convenience method for transforming a ProtobufLogging.KernelEvent to a KernelEvent
     *
     * @param theKernelEvent the protobuf KernelEvent
     * @return a KernelEvent
     * @throws IOException if there is an exception reading the event value
     */
    static KernelEvent transform(final ProtobufLogging.KernelEvent theKernelEvent) throws IOException {

        // The value of the KernelEvent as an Object
        Object aValue;
        // An absent or zero-length value decodes to null, matching the writer, which leaves the
        // field unset for a null value; any other bytes go through the generic ByteIO decoder.
        if ((theKernelEvent.getValue() == null || theKernelEvent.getValue() == ByteString.EMPTY || theKernelEvent.getValue().size() == 0)) {
            aValue = null;
        }
        else {
            aValue = ByteIO.getGeneric().read(new MemoryByteReader(theKernelEvent.getValue().toByteArray()));
        }

        // The flags associated with the event
        EnumSet<KernelEvent.Flags> aFlags = EnumSet.noneOf(KernelEvent.Flags.class);
        // Bit i of the flag word maps to the Flags constant with ordinal i, the inverse of the
        // writer's 1 << ordinal; for example, flags 5 (binary 101) yields the constants at
        // ordinals 0 and 2, and bits at or above the number of constants are ignored.
        if (theKernelEvent.getFlags() != 0x0) {
            for (int i = 0; i < KernelEvent.Flags.values().length; i++) {
                if ((theKernelEvent.getFlags() & (1 << i)) != 0) {
                    aFlags.add(KernelEvent.Flags.values()[i]);
                }
            }
        }
        // The type number is mapped back through KernelEventType.valueOf, and db becomes null when
        // the message lacks it, since the writer omits it for a null db.
        return KernelEvent.builder(KernelEventType.valueOf(theKernelEvent.getType()))
                .ip(theKernelEvent.getIp())
                .user(theKernelEvent.getUser())
                .db(theKernelEvent.hasDb() ? theKernelEvent.getDb() : null)
                .timestamp(theKernelEvent.getTimestamp())
                .value(aValue)
                .flags(aFlags).create();
    }
}
