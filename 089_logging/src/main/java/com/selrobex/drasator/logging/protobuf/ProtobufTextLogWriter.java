package com.selrobex.drasator.logging.protobuf;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.AbstractFileLogWriter;
import com.google.protobuf.TextFormat;

import java.io.File;
import java.io.IOException;

/**
 * <p>Writes kernel events to a file in the protobuf text format.</p>
 *
 */
public final class ProtobufTextLogWriter extends AbstractFileLogWriter {

    /**
     * The version of this log file format
     */
    public static final int VERSION = 1;


    /**
     * Create a new ProtobufTextLogWriter that will write to {@code theFile}
     *
     * @param theFile the file to write
     * @throws IOException if there is an exception creating the log file or writing the header
     */
    public ProtobufTextLogWriter(final File theFile) throws IOException {
        super(theFile);
    }

    /**
     * @see com.selrobex.drasator.logging.AbstractFileLogWriter#writeHeader()
     */
    @Override
    protected void writeHeader() throws IOException {
        // Newlines become spaces so that each record stays on one line.
        writeRecord(TextFormat.printToString(ProtobufLogging.Header.newBuilder().setVersion(VERSION)
                                             .setTimestampInMS(System.currentTimeMillis())
                                             .setTimestampInNS(System.nanoTime()).build()).replace('\n', ' '));
    }

    /**
     * @see AbstractFileLogWriter#_write(KernelEvent)
     */
    @Override
    protected void _write(final KernelEvent theEvent) throws IOException {
        writeRecord(TextFormat.printToString(ProtobufLogWriter.transform(theEvent)).replace('\n', ' '));
    }

    /**
     * Write theRecord to mStream, framed by STX and ETX characters and followed by a line break.
     *
     * @param theRecord the record to be written
     * @throws IOException if there is an exception writing to mStream
     */
    private void writeRecord(final String theRecord) throws IOException {
        // The record is framed as STX, space, text, ETX, line break, which is the layout
        // ProtobufTextLogReader scans for.
        mStream.write(2);
        mStream.append(" ");
        mStream.append(theRecord);
        mStream.write(3);
        mStream.println();
        // Flushing per record makes each event visible on disk as soon as it is written.
        mStream.flush();
        setLastModified();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void _close() throws IOException {
        // There is no separate protobuf writer here, so closing the stream releases everything.
        mStream.close();
    }
}
