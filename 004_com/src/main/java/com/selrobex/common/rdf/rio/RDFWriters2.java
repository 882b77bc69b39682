package com.selrobex.common.rdf.rio;

import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Utility class which creates an {@link RDFWriter} that obfuscates statements before writing them.
 */
public final class RDFWriters2 {

    /**
     * Throwing here stops the utility class from being instantiated, even through reflection.
     */
    private RDFWriters2() {
        throw new AssertionError();
    }

    public static RDFWriter createObfuscatedWriter(RDFFormat theFormat, OutputStream theStream, RDFObfuscator theObf) {
        // The result of RDFWriters.to is unwrapped with get() without a check, so the format must
        // have a writer available for this stream.
        return new ObfRDFWriter(RDFWriters.to(theStream, theFormat).get(), theObf);
    }

    private static final class ObfRDFWriter implements RDFWriter {
        private final RDFWriter mWriter;
        private final RDFObfuscator mObfuscator;

        private ObfRDFWriter(RDFWriter theWriter, RDFObfuscator theObfuscator) {
            mWriter = theWriter;
            mObfuscator = theObfuscator;
        }

        @Override
        public void start() throws RDFHandlerException {
            mWriter.start();
        }

        @Override
        public void end() throws RDFHandlerException {
            mWriter.end();
        }

        @Nonnull
        @Override
        public RDFFormat format() {
            return mWriter.format();
        }

        @Override
        public void namespace(@Nonnull String thePrefix, @Nonnull String theIri) throws RDFHandlerException {
            mWriter.namespace(thePrefix, theIri);
        }

        @Override
        public void comment(@Nonnull String theComment) {
            mWriter.comment(theComment);
        }

        @Override
        public void flush() {
            mWriter.flush();
        }

        @Override
        public void handle(@Nonnull Statement theStatement) throws RDFHandlerException {
            // Only statements are rewritten; namespace declarations and comments are passed on
            // unchanged and reach the output as given.
            mWriter.handle(mObfuscator.apply(theStatement));
        }
    }
}
