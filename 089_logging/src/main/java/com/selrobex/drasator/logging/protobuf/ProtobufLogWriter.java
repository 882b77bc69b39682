package com.selrobex.drasator.logging.protobuf;

import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.AbstractFileLogWriter;
import com.selrobex.drasator.metadata.ByteIO;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;

/**
 * <p>Writes kernel events to a file in the binary protobuf format.</p>
 *
 */
public final class ProtobufLogWriter extends AbstractFileLogWriter {

    /**
     * The version of this log file format
     */
    public static final int VERSION = 1;

    /**
     * Always wraps the current mStream; streamUpdated rebuilds it whenever that stream is
     * replaced.
     */
    private OutputStreamProtobufWriter mWriter;

    /**
     * Create a new ProtobufLogWriter that will write to theFile.
     *
     * @param theFile the file to write
     * @throws IOException if there is an exception creating the log file or writing the header
     */
    public ProtobufLogWriter(final File theFile) throws IOException {
        super(theFile);

        // the writer may already have been set up during the superclass constructor
        if (mWriter == null) {
            // Without this, _write and writeHeader would hit a null writer.
            streamUpdated();
        }
    }

    /**
     * @see AbstractFileLogWriter#_write(KernelEvent)
     */
    @Override
    protected void _write(final KernelEvent theEvent) throws IOException {
        // Each event is flushed at once, so readers and the file's length on disk reflect it
        // immediately.
        mWriter.write(transform(theEvent));
        mStream.flush();
    }

    /**
     * @see com.selrobex.drasator.logging.AbstractFileLogWriter#writeHeader()
     */
    @Override
    protected void writeHeader() throws IOException {
        // The header must come first, because ProtobufLogReader fails on a stream whose first
        // record is not a header.
        mWriter.write(ProtobufLogging.Header.newBuilder().setVersion(VERSION)
                                            .setTimestampInMS(System.currentTimeMillis())
                                            .setTimestampInNS(System.nanoTime()).build());
    }

    /**
     * Transform a {@link KernelEvent} into a {@link ProtobufLogging.KernelEvent}
     *
     * @param theEvent the kernel event
     * @return the protobuf equivalent
     */
    static ProtobufLogging.KernelEvent transform(final KernelEvent<?> theEvent) throws IOException {
        ProtobufLogging.KernelEvent.Builder aBuilder = ProtobufLogging.KernelEvent.newBuilder().setType(theEvent.getType().value())
                                                                                  .setTimestamp(theEvent.getTimestamp());
        // A null user or IP is left unset and reads back as the protobuf default for the field,
        // not as null.
        if (theEvent.getUser() != null) {
            aBuilder.setUser(theEvent.getUser());
        }

        if (theEvent.getIP() != null) {
            aBuilder.setIp(theEvent.getIP());
        }

        if (theEvent.getDB() != null) {
            aBuilder.setDb(theEvent.getDB());
        }

        if (theEvent.getValue() != null) {
            ByteIO aIO = ByteIO.getGeneric();
            MemoryByteWriter aWriter = new MemoryByteWriter();
            // The generic ByteIO encoding is reversed by ProtobufLogReader.transform.
            aIO.write(theEvent.getValue(), aWriter);
            aBuilder.setValue(ByteString.copyFrom(aWriter.toArray()));
        }

        int aFlag = 0;
        for (KernelEvent.Flags aFlagObj : theEvent.getFlags()) {
            // Bit ordinal is set for each flag; constants 0 and 2 give 5. An int holds 32 bits,
            // and Java wraps shifts of 32 or more.
            aFlag |= (1 << aFlagObj.ordinal());
        }

        aBuilder.setFlags(aFlag);
        return aBuilder.build();
    }

    /**
     * @see com.selrobex.drasator.logging.AbstractFileLogWriter#streamUpdated()
     */
    @Override
    protected void streamUpdated() throws IOException {
        // A writer left on the old stream would keep writing there after the stream is replaced.
        mWriter = new OutputStreamProtobufWriter(mStream);
    }
}
