/*
 * Holds a registry of writer factories keyed by base format. to() splits a requested format into
 * its base format and its compression, and picks a registered factory or else a Rio writer. For a
 * compressed format it writes through a compressing stream and wraps the writer so that end()
 * finishes the compression without closing the caller's stream. The write overloads drive a
 * handler through start, the namespaces, each statement and end, and return how many statements
 * they handed over. toString writes into memory and returns the text, or Base64 for binary
 * formats.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.io.trig.TrigWriter;
import com.drasator.stark.io.turtle.TurtleWriter;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Writers of RDF formats, and writing of statements in a format. Turtle (plain and pretty), TriG, N-Triples and N-Quads
 * are written here; the other formats through Sesame Rio. Compressed formats write compressed output.
 */
public final class RDFWriters {

    /**
     * Makes a writer of a format to a stream.
     */
    public interface WriterFactory {
        /**
         * The stream given here is already the compressing stream when the requested format is
         * compressed, so a factory never deals with compression itself.
         */
        @Nonnull
        RDFWriter create(@Nonnull OutputStream theStream, @Nonnull Options theOptions);
    }

    /**
     * A concurrent map, so factories can be registered while other threads look them up. to()
     * reads it with the base format of the requested format.
     */
    private static final Map<RDFFormat, WriterFactory> FACTORIES = new ConcurrentHashMap<>();

    static {
        // PRETTY_PRINT is set explicitly on the options handed to the writer: true only when the
        // caller's options contain it as true, false when it is absent or false. An absent key
        // therefore never falls through to the writer's own default.
        FACTORIES.put(RDFFormats.TURTLE, (aStream, aOptions) -> new TurtleWriter(aStream, aOptions.copy().set(WriterOptions.PRETTY_PRINT,
                                                                                                            aOptions.contains(WriterOptions.PRETTY_PRINT) && aOptions.is(WriterOptions.PRETTY_PRINT))));
        FACTORIES.put(RDFFormats.PRETTY_TURTLE, (aStream, aOptions) -> new TurtleWriter(aStream, aOptions));
        FACTORIES.put(RDFFormats.TRIG, TrigWriter::new);
        // One writer class serves both N-Triples and N-Quads, told apart only by the flag, which
        // is true for N-Quads. Options are ignored for both.
        FACTORIES.put(RDFFormats.NTRIPLES, (aStream, aOptions) -> new NTriplesWriter(aStream, false));
        FACTORIES.put(RDFFormats.NQUADS, (aStream, aOptions) -> new NTriplesWriter(aStream, true));
    }

    private RDFWriters() {
        throw new AssertionError();
    }

    /**
     * Register the writers of a format.
     */
    public static void register(@Nonnull final RDFFormat theFormat, @Nonnull final WriterFactory theFactory) {
        // Any earlier factory for the same key is replaced. to() looks factories up by
        // RDFFormats.baseFormat of the requested format.
        FACTORIES.put(theFormat, theFactory);
    }

    /**
     * A writer of the format to the stream, if the format can be written.
     */
    @Nonnull
    public static Optional<RDFWriter> to(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat) {
        return to(theStream, theFormat, WriterOptions.defaults());
    }

    @Nonnull
    public static Optional<RDFWriter> to(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat,
                                         @Nonnull final Iterable<Namespace> theNamespaces) {
        // Namespaces given this way travel inside the writer options rather than as namespace
        // events.
        return to(theStream, theFormat, WriterOptions.namespaces(theNamespaces));
    }

    @Nonnull
    public static Optional<RDFWriter> to(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Options theOptions) {
        final RDFFormat aBase = RDFFormats.baseFormat(theFormat);
        final FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);
        final WriterFactory aFactory = FACTORIES.get(aBase);
        // An empty result comes only when there is neither a factory nor a Sesame mapping, so one
        // of the two branches below always has a writer.
        if (aFactory == null && SesameRio.toSesame(aBase) == null) {
            return Optional.empty();
        }
        try {
            // Only a null compression writes straight to the caller's stream. Any other value goes
            // through compress.
            final OutputStream aStream = aCompression == null ? theStream : compress(theStream, aCompression, aBase);
            final RDFWriter aWriter = aFactory != null ? aFactory.create(aStream, theOptions) : SesameRio.writer(aBase, aStream, theOptions);
            // The identity check tells whether compression was added. Only then is the writer
            // wrapped, so that its end() finishes the compressed stream and format() reports the
            // requested compressed format.
            return Optional.of(aStream == theStream ? aWriter : finishing(aWriter, aStream, theFormat));
        }
        catch (IOException e) {
            // An IOException while setting up compression, such as when opening the zip entry,
            // surfaces as WritingFailed.
            throw new WritingFailed(e);
        }
    }

    /**
     * A writer of the format to the stream.
     *
     * @throws IllegalArgumentException if the format cannot be written
     */
    @Nonnull
    public static RDFWriter createWriter(@Nonnull final RDFFormat theFormat, @Nonnull final OutputStream theStream) {
        // Unlike to(), a format that cannot be written fails here with an exception instead of an
        // empty result.
        return to(theStream, theFormat).orElseThrow(() -> new IllegalArgumentException("No writer for " + theFormat));
    }

    private static OutputStream compress(final OutputStream theStream, final FileFormat.Compression theCompression, final RDFFormat theBase)
            throws IOException {
        // FilterOutputStream's default array write goes byte by byte, so the array write is passed
        // straight through. close only flushes, so closing the compressor leaves the caller's
        // stream open.
        final OutputStream aStream = theCompression.compress(new FilterOutputStream(theStream) {
            @Override
            public void write(final byte[] b, final int off, final int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        });
        // A ZipOutputStream takes no data before an entry is opened. The entry is named after the
        // base format, so a default extension of "ttl" gives "data.ttl".
        if (aStream instanceof ZipOutputStream) {
            ((ZipOutputStream) aStream).putNextEntry(new ZipEntry("data." + theBase.defaultExtension()));
        }
        return aStream;
    }

    /**
     * The writer, finishing the compressed stream at its end (the underlying stream stays open).
     */
    private static RDFWriter finishing(final RDFWriter theWriter, final OutputStream theStream, final RDFFormat theFormat) {
        return new RDFWriter() {
            @Nonnull
            @Override
            public RDFFormat format() {
                return theFormat;
            }

            @Override
            public void comment(@Nonnull final String theComment) {
                theWriter.comment(theComment);
            }

            @Override
            public void start() {
                theWriter.start();
            }

            @Override
            public void end() {
                // The inner writer ends first, so whatever it still holds reaches the compressing
                // stream before the trailer is written.
                theWriter.end();
                try {
                    // finish writes the compression trailer. A zip entry has to be closed before
                    // the archive is finished.
                    if (theStream instanceof ZipOutputStream) {
                        ((ZipOutputStream) theStream).closeEntry();
                        ((ZipOutputStream) theStream).finish();
                    }
                    else if (theStream instanceof DeflaterOutputStream) {
                        ((DeflaterOutputStream) theStream).finish();
                    }
                    else if (theStream instanceof BZip2CompressorOutputStream) {
                        ((BZip2CompressorOutputStream) theStream).finish();
                    }
                    // This closes the compressing stream down to the filter wrapper, whose close
                    // only flushes the caller's stream.
                    theStream.close();
                }
                catch (IOException e) {
                    throw new WritingFailed(e);
                }
            }

            @Override
            public void flush() {
                theWriter.flush();
            }

            @Override
            public void handle(@Nonnull final Statement theStatement) {
                theWriter.handle(theStatement);
            }

            @Override
            public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
                theWriter.namespace(thePrefix, theIRI);
            }
        };
    }

    /**
     * Hand the statements to the handler between its start and end; returns how many there were.
     */
    public static long write(@Nonnull final RDFHandler theHandler, @Nonnull final Iterable<Statement> theStatements) {
        // A null namespace list means that no namespace events are sent.
        return write(theHandler, theStatements, null);
    }

    /**
     * Hand the namespaces, then the statements, to the handler between its start and end; returns how many statements
     * there were.
     */
    public static long write(@Nonnull final RDFHandler theHandler, @Nonnull final Iterable<Statement> theStatements,
                             final Iterable<Namespace> theNamespaces) {
        return write(theHandler, theStatements.iterator(), theNamespaces);
    }

    public static long write(@Nonnull final RDFHandler theHandler, @Nonnull final Iterator<Statement> theStatements,
                             final Iterable<Namespace> theNamespaces) {
        // The events follow the RDFHandler order: start, then the namespaces, then the statements,
        // then end.
        theHandler.start();
        if (theNamespaces != null) {
            for (Namespace aNamespace : theNamespaces) {
                theHandler.namespace(aNamespace.prefix(), aNamespace.iri());
            }
        }
        long aCount = 0;
        // The iterator is consumed, so handing the same Iterator to a second write sends nothing.
        // Each statement handed over is counted, duplicates included.
        while (theStatements.hasNext()) {
            theHandler.handle(theStatements.next());
            aCount++;
        }
        // end is reached only when nothing above throws. For a compressed writer, end is also
        // where the compression is finished.
        theHandler.end();
        return aCount;
    }

    /**
     * Write the statements to the stream in the format; returns how many there were.
     *
     * @throws IllegalArgumentException if the format cannot be written
     */
    public static long write(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterable<Statement> theStatements) {
        return write(theStream, theFormat, theStatements, null);
    }

    public static long write(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterable<Statement> theStatements,
                             final Iterable<Namespace> theNamespaces) {
        // createWriter fails before start when the format cannot be written, so the handler never
        // receives any event.
        return write(createWriter(theFormat, theStream), theStatements, theNamespaces);
    }

    public static long write(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterator<Statement> theStatements) {
        return write(createWriter(theFormat, theStream), theStatements, null);
    }

    public static long write(@Nonnull final OutputStream theStream, @Nonnull final RDFFormat theFormat, @Nonnull final Iterator<Statement> theStatements,
                             final Iterable<Namespace> theNamespaces) {
        return write(createWriter(theFormat, theStream), theStatements, theNamespaces);
    }

    /**
     * The statements written in the format. A binary format is given as the Base64 encoding of its bytes (which
     * {@link RDFParsers#read(String, RDFFormat)} reads back).
     */
    @Nonnull
    public static String toString(@Nonnull final Iterable<Statement> theStatements, @Nonnull final RDFFormat theFormat) {
        return toString(theStatements, theFormat, null);
    }

    @Nonnull
    public static String toString(@Nonnull final Iterable<Statement> theStatements, @Nonnull final RDFFormat theFormat,
                                  final Iterable<Namespace> theNamespaces) {
        final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
        write(aBytes, theFormat, theStatements, theNamespaces);
        // Binary output is Base64-encoded, which read(String, RDFFormat) decodes again. Text is
        // decoded in the format's charset, or UTF-8 when the format has none.
        return theFormat.isBinary()
               ? Base64.getEncoder().encodeToString(aBytes.toByteArray())
               : new String(aBytes.toByteArray(), theFormat.charset() == null ? StandardCharsets.UTF_8 : theFormat.charset());
    }
}
