/*
 * Bridges this library's parser and writer interfaces to Sesame Rio for each format that toSesame
 * maps. A parse builds a new Rio parser, copies four parser options onto it, and installs a
 * handler that converts each Sesame statement through SesameValues before passing start, end,
 * namespaces and statements on to the caller's handler. A writer wraps one Rio writer, made when
 * writer is called, and converts each of our statements on the way in; wrap turns Sesame's checked
 * handler exceptions into WritingFailed. A format with no mapping fails when the parser or writer
 * is requested, not at its first use.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;
import com.drasator.stark.Statement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.annotation.Nonnull;

import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.BasicParserSettings;

/**
 * Parsing and writing of the formats that have no parser or writer of their own here (RDF/XML, JSON-LD, TriX,
 * RDF/JSON, binary RDF, N-Quads, ...) handed on to Sesame Rio, with values converted at the edge.
 */
public final class SesameRio {

    /**
     * Holds only static members; the constructor throws so that no instance can be made, even
     * reflectively.
     */
    private SesameRio() {
        throw new AssertionError();
    }

    /**
     * The Sesame format with the same name, or null if Sesame has none.
     */
    public static org.openrdf.rio.RDFFormat toSesame(@Nonnull final RDFFormat theFormat) {
        // Variants are reduced to their base format first, so a format that RDFFormats.baseFormat
        // maps to TURTLE is matched below as TURTLE itself.
        final RDFFormat aFormat = RDFFormats.baseFormat(theFormat);
        if (aFormat == RDFFormats.TURTLE || aFormat == RDFFormats.PRETTY_TURTLE) {
            return org.openrdf.rio.RDFFormat.TURTLE;
        }
        if (aFormat == RDFFormats.TRIG) {
            return org.openrdf.rio.RDFFormat.TRIG;
        }
        if (aFormat == RDFFormats.NTRIPLES) {
            return org.openrdf.rio.RDFFormat.NTRIPLES;
        }
        if (aFormat == RDFFormats.NQUADS) {
            return org.openrdf.rio.RDFFormat.NQUADS;
        }
        if (aFormat == RDFFormats.RDFXML) {
            return org.openrdf.rio.RDFFormat.RDFXML;
        }
        if (aFormat == RDFFormats.N3) {
            return org.openrdf.rio.RDFFormat.N3;
        }
        if (aFormat == RDFFormats.JSONLD) {
            return org.openrdf.rio.RDFFormat.JSONLD;
        }
        if (aFormat == RDFFormats.TRIX) {
            return org.openrdf.rio.RDFFormat.TRIX;
        }
        if (aFormat == RDFFormats.RDFJSON) {
            return org.openrdf.rio.RDFFormat.RDFJSON;
        }
        if (aFormat == RDFFormats.BINARY) {
            return org.openrdf.rio.RDFFormat.BINARY;
        }
        // Formats without a branch above give null, which parser and writer turn into
        // IllegalArgumentException.
        return null;
    }

    /**
     * A parser of the format handing on to Sesame.
     */
    public static RDFParser parser(@Nonnull final RDFFormat theFormat) {
        // The mapping is checked once, here, so an unmapped format fails when the parser is asked
        // for rather than at its first parse.
        final org.openrdf.rio.RDFFormat aSesameFormat = toSesame(theFormat);
        if (aSesameFormat == null) {
            throw new IllegalArgumentException("No parser for " + theFormat);
        }
        return new RDFParser() {
            @Nonnull
            @Override
            public RDFFormat format() {
                return theFormat;
            }

            @Override
            public void parse(@Nonnull final InputStream theInput, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions)
                    throws IOException {
                // A new Rio parser is made for every parse, so the returned parser keeps nothing
                // between parses except the two formats, and the options are read afresh each
                // time.
                final org.openrdf.rio.RDFParser aParser = Rio.createParser(aSesameFormat);
                // Each of our parser options is copied onto the matching Sesame setting as a
                // boolean taken from the options given to this parse.
                aParser.set(BasicParserSettings.PRESERVE_BNODE_IDS, theOptions.is(ParserOptions.PRESERVE_BNODE_IDS));
                aParser.set(BasicParserSettings.VERIFY_DATATYPE_VALUES, theOptions.is(ParserOptions.VERIFY_DATATYPES));
                aParser.set(BasicParserSettings.VERIFY_LANGUAGE_TAGS, theOptions.is(ParserOptions.VERIFY_LANG));
                aParser.set(BasicParserSettings.VERIFY_RELATIVE_URIS, theOptions.is(ParserOptions.VERIFY_RELATIVE_IRIS));
                // Adapts Sesame's handler callbacks to the caller's handler: start, end and
                // namespaces pass straight through, and each statement is converted before it is
                // handed on.
                aParser.setRDFHandler(new org.openrdf.rio.RDFHandler() {
                    @Override
                    public void startRDF() {
                        theHandler.start();
                    }

                    @Override
                    public void endRDF() {
                        theHandler.end();
                    }

                    @Override
                    public void handleNamespace(final String thePrefix, final String theIRI) {
                        theHandler.namespace(thePrefix, theIRI);
                    }

                    @Override
                    public void handleStatement(final org.openrdf.model.Statement theStmt) {
                        // fromSesame maps a null Sesame context to our default graph, so triples
                        // from formats without graphs arrive in the default graph.
                        theHandler.handle(SesameValues.fromSesame(theStmt));
                    }

                    // Comments in the input are dropped; nothing is passed on for them.
                    @Override
                    public void handleComment(final String theComment) {
                    }
                });
                try {
                    // Sesame's parse takes a base IRI string, so an absent BASE_IRI option is
                    // passed as the empty string.
                    final String aBase = theOptions.get(ParserOptions.BASE_IRI);
                    aParser.parse(theInput, aBase == null ? "" : aBase);
                }
                catch (RDFParseException e) {
                    // Sesame's syntax error is reported as ours, keeping its message and the line
                    // and column where parsing stopped.
                    throw new InvalidRDF(e.getMessage(), e.getLineNumber(), e.getColumnNumber());
                }
                catch (org.openrdf.rio.RDFHandlerException e) {
                    // A RuntimeException that caused Sesame's handler failure, such as one thrown
                    // by the caller's handler, is rethrown unchanged; any other cause is wrapped
                    // in our RDFHandlerException.
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RDFHandlerException(e);
                }
            }
        };
    }

    /**
     * A writer of the format to the stream, handing on to Sesame.
     */
    public static RDFWriter writer(@Nonnull final RDFFormat theFormat, @Nonnull final OutputStream theStream, @Nonnull final Options theOptions) {
        final org.openrdf.rio.RDFFormat aSesameFormat = toSesame(theFormat);
        if (aSesameFormat == null) {
            throw new IllegalArgumentException("No writer for " + theFormat);
        }
        // A format of characters is written through a writer of our own, which flush can reach
        final Writer aChars = aSesameFormat.hasCharset() ? new OutputStreamWriter(theStream, aSesameFormat.getCharset()) : null;
        // Character formats get the OutputStreamWriter in the format's charset, and binary ones
        // write to the stream directly; aChars records which, and flush below checks it.
        final org.openrdf.rio.RDFWriter aWriter = aChars != null ? Rio.createWriter(aSesameFormat, aChars) : Rio.createWriter(aSesameFormat, theStream);
        // Sesame's RDF/JSON pretty printer needs Jackson's DefaultPrettyPrinter$Lf2SpacesIndenter, which the build's Jackson (2.13) lacks
        aWriter.getWriterConfig().set(org.openrdf.rio.helpers.BasicWriterSettings.PRETTY_PRINT, theOptions.is(WriterOptions.PRETTY_PRINT)
                                                                                          && aSesameFormat != org.openrdf.rio.RDFFormat.RDFJSON);
        // Each method converts its arguments and forwards to aWriter through wrap, so calls reach
        // Rio in the order the caller makes them.
        return new RDFWriter() {
            @Nonnull
            @Override
            public RDFFormat format() {
                return theFormat;
            }

            @Override
            public void comment(@Nonnull final String theComment) {
                wrap(() -> aWriter.handleComment(theComment));
            }

            @Override
            public void start() {
                // Namespaces from the NAMESPACES option are written right after Rio's startRDF,
                // before any statement the caller sends; the option's default is an empty list,
                // giving none.
                wrap(aWriter::startRDF);
                for (com.drasator.stark.Namespace aNamespace : theOptions.get(WriterOptions.NAMESPACES)) {
                    namespace(aNamespace.prefix(), aNamespace.iri());
                }
            }

            @Override
            public void end() {
                wrap(aWriter::endRDF);
            }

            @Override
            public void flush() {
                // An OutputStreamWriter keeps encoded characters in its own buffer, so for
                // character formats it is aChars that must be flushed; flushing it also flushes
                // theStream beneath.
                try {
                    if (aChars != null) {
                        aChars.flush();
                    }
                    else {
                        theStream.flush();
                    }
                }
                catch (IOException e) {
                    throw new WritingFailed(e);
                }
            }

            @Override
            public void handle(@Nonnull final Statement theStatement) {
                // SesameValues writes a default-graph statement as a Sesame triple without
                // context, and any quoted triple inside it as a literal.
                wrap(() -> aWriter.handleStatement(SesameValues.toSesame(theStatement)));
            }

            @Override
            public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
                wrap(() -> aWriter.handleNamespace(thePrefix, theIRI));
            }
        };
    }

    /**
     * Like Runnable, but run may throw Sesame's checked RDFHandlerException, so method references
     * such as aWriter::startRDF fit it.
     */
    private interface SesameCall {
        void run() throws org.openrdf.rio.RDFHandlerException;
    }

    /**
     * Runs one Sesame writer call and rethrows its checked failure as WritingFailed, keeping
     * Sesame's message and the exception as cause.
     */
    private static void wrap(final SesameCall theCall) {
        try {
            theCall.run();
        }
        catch (org.openrdf.rio.RDFHandlerException e) {
            throw new WritingFailed(e.getMessage(), e);
        }
    }
}
