package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.openrdf.model.Namespace;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * An inputstream wrapper for a statement iteration.  This can be helpful in getting results easily from a statement iteration
 * for use with third party APIs or out into a stream or file.  By default, this will output in TriG.
 *
 */
public final class StatementIterationInputStream extends InputStream {

    /**
     * An output buffer that also tracks how far it has been read. reset clears both the written
     * bytes and the read position.
     */
    private static class ByteBuffer extends ByteArrayOutputStream {

        private int mReadIndex = 0;

        public void reset() {
            super.reset();
            mReadIndex = 0;
        }

        public boolean canRead() {
            // count is the number of bytes the RDF writer has written so far.
            return mReadIndex < count;
        }
        public byte read() {
            return buf[mReadIndex++];
        }

    }

    /**
     * The statement iteration being read
     */
    private StatementIteration<?> mResult;

    /**
     * The RDF Writer to hand to the iteration
     */
    private RDFWriter mWriter;

    /**
     * The bytebuffer to pull from
     */
    private ByteBuffer mByteBuffer;

    /**
     * State value for the first read of data
     */
    private boolean needsStart = true;
    /**
     * State value for the last read of data
     */
    private boolean needsEnd = true;
    /**
     * The underlying writer
     */
    private OutputStreamWriter mOutWriter;

    public StatementIterationInputStream(StatementIteration<?> theResult) {
        this(theResult, RDFFormat.TRIG);
    }

    public StatementIterationInputStream(StatementIteration<?> theResult, RDFFormat theFormat) {
        mResult = theResult;
        mByteBuffer = new ByteBuffer();

        mOutWriter = new OutputStreamWriter(mByteBuffer, Charsets.UTF_8);

        // Writes go through mOutWriter into mByteBuffer, so each flush makes the writer's new
        // bytes readable.
        mWriter = RDFWriterRegistry.getInstance().get(theFormat).getWriter(mOutWriter);
    }

    public int read() throws IOException {
        try {
            if (needsStart) {
                needsStart = false;
                // The header and namespaces are written once, before any statement. Their bytes
                // stay in the buffer and are read out first.
                mWriter.startRDF();

                Iterable<Namespace> aNamespaces = mResult.namespaces();
                for (Namespace ns : aNamespaces) {
                    mWriter.handleNamespace(ns.getPrefix(), ns.getName());
                }
            }

            while (!mByteBuffer.canRead()) {
                if (mResult.hasNext()) {
                    // The buffer is reset only after it has been fully read, so no bytes are lost.
                    // One statement is rendered at a time, so the buffer stays small.
                    mByteBuffer.reset();
                    mWriter.handleStatement(mResult.next());
                    mOutWriter.flush();
                }
                else {
                    if (needsEnd) {
                        needsEnd = false;
                        mByteBuffer.reset();
                        mWriter.endRDF();
                        mOutWriter.flush();

                        // Some formats write an empty footer, in which case the stream ends right
                        // here.
                        if (!mByteBuffer.canRead()) {
                            return -1;
                        }
                    }
                    else {
                        return -1;
                    }
                }
            }

            // The mask maps the signed byte into 0 to 255, so a byte of 0xFF is not returned as -1
            // and taken for end of stream.
            return mByteBuffer.read() & 0xFF;
        }
        catch (Throwable t) {
            Throwables.propagateIfInstanceOf(t, Error.class);
            Throwables.propagateIfInstanceOf(t, IOException.class);
            
            // Errors and IOExceptions pass through unchanged; anything else thrown by the writer
            // or the iteration is wrapped to fit InputStream's contract.
            throw new IOException(t);
        }
    }

    @Override
	public void close() throws IOException {
        super.close();

        mByteBuffer.close();

        try {
            mResult.close();
        }
        catch (Throwable t) {
            Throwables.propagateIfInstanceOf(t, Error.class);
            Throwables.propagateIfInstanceOf(t, IOException.class);
            Throwables.propagateIfInstanceOf(t.getCause(), IOException.class);

            throw new IOException(t);
        }
    }
}
