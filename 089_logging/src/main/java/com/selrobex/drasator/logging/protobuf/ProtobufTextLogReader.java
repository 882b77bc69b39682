/*
 * Reads the text log format, where each record is a protobuf text message framed by STX (char 2)
 * and ETX (char 3). read parses the first record as a Header, then returns a lazy iteration that
 * parses each later record as a KernelEvent and converts it with ProtobufLogReader.transform.
 * readRecordString does the framing for both, driven by one shared character reader.
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.logging.LogReader;
import com.google.common.base.Optional;
import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * <p>Log reader</p>
 *
 */
public final class ProtobufTextLogReader implements LogReader {

    /**
     * @see LogReader#read(java.io.InputStream)
     */
    @Override
    public Iteration<KernelEvent, IOException> read(final InputStream theStream) throws IOException {
        // Decodes with the platform default charset; the same reader serves the header and every
        // later record, so reading continues where the header stopped.
        final InputStreamReader aReadable = new InputStreamReader(theStream);
        // read the header
        Optional<String> aRecordString = readRecordString(aReadable);
        // A stream with no framed record yields an iteration that ends at once, while a header
        // that fails to parse is rejected.
        if (aRecordString.isPresent()) {
            ProtobufLogging.Header.Builder aBuilder = ProtobufLogging.Header.newBuilder();
            try {
                TextFormat.merge(aRecordString.get(), aBuilder);
            }
            catch (TextFormat.ParseException e) {
                throw new IOException("Log header is missing or malformed");
            }
        }

        return new AbstractIteration<KernelEvent, IOException>() {
            @Override
            protected KernelEvent computeNext() throws IOException {
                Optional<String> aRecordString = readRecordString(aReadable);
                if (!aRecordString.isPresent()) {
                    return endOfData();
                }
                ProtobufLogging.KernelEvent.Builder aBuilder = ProtobufLogging.KernelEvent.newBuilder();
                // A ParseException here is an IOException and propagates unwrapped; failures in
                // transform are wrapped instead.
                TextFormat.merge(aRecordString.get(), aBuilder);
                try {
                    return ProtobufLogReader.transform(aBuilder.build());
                }
                catch (Throwable e) {
                    throw new IOException(e);
                }
            }
        };
    }
    /**
     * Skips any characters before the next STX, such as the line break after the previous ETX, and
     * returns absent at end of input; end of input after an STX but before its ETX throws.
     */
    private Optional<String> readRecordString(InputStreamReader theReader) throws IOException {
        int aChar = theReader.read();
        while (aChar != -1 && aChar != 2) {
            aChar = theReader.read();
        }
        if (aChar == -1) {
            return Optional.absent();
        }
        if (aChar != 2) {
            throw new IOException("Malformed protobuf record");
        }
        aChar = theReader.read();
        StringBuilder aStrBuilder = new StringBuilder();
        // The first character after STX is appended without an ETX check, so a record is never
        // empty; in writer output it is the space written after STX.
        aStrBuilder.append((char) aChar);
        aChar = theReader.read();
        while (aChar != -1 && aChar != 3) {
            aStrBuilder.append((char) aChar);
            aChar = theReader.read();
        }
        if (aChar == -1) {
            throw new IOException("Incomplete protobuf record");
        }
        return Optional.of(aStrBuilder.toString());
    }
}
