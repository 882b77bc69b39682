/*
 * Holds a registry of parsers keyed by format, filled by a static block and extended through
 * register. forFormat splits a requested format into its base format and its compression. It looks
 * up the base format's parser, falling back to Rio when the base format has a Sesame mapping, and
 * for compressed formats it wraps that parser in one that decompresses the input first. Every read
 * overload funnels into read(InputStream, RDFFormat, Options, RDFHandler). The set-returning
 * overloads collect the statements into an insertion-ordered set. String input becomes bytes in
 * the format's charset, or Base64-decoded bytes for binary formats, and a file read gets its URI
 * as the base IRI.
 */
package com.drasator.stark.io;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.trig.TrigParser;
import com.drasator.stark.io.turtle.TurtleParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

/**
 * Parsers of RDF formats, and reading of RDF into sets of statements. Turtle, N-Triples, N-Quads and TriG are parsed
 * here; the other formats through Sesame Rio (whose N-Quads parser refuses blank node labels with '_', '-' or '.'). Compressed formats are decompressed first. A parser registered for a format
 * replaces the one before.
 */
public final class RDFParsers {

    /**
     * A concurrent map, so parsers can be registered while other threads look them up.
     */
    private static final Map<RDFFormat, RDFParser> PARSERS = new ConcurrentHashMap<>();

    static {
        register(new TurtleParser());
        // This must follow the Turtle registration, because a ConcurrentHashMap rejects a null
        // value with a NullPointerException. Pretty Turtle and N-Triples then share the one Turtle
        // parser instance.
        PARSERS.put(RDFFormats.PRETTY_TURTLE, PARSERS.get(RDFFormats.TURTLE));
        PARSERS.put(RDFFormats.NTRIPLES, PARSERS.get(RDFFormats.TURTLE));
        register(new TrigParser());
        // N-Quads reuses the Turtle parser and overrides only parseObject, so that an optional
        // fourth term on a line is read as the graph name.
        register(new TurtleParser(RDFFormats.NQUADS) {
            @Override
            protected void parseObject(@Nonnull final IOParserContext theContext) throws IOException {
                theContext.mObject = parseValue(theContext);
                // When skipWSC does not return '.', another term follows the object, and it is
                // taken as the graph of the statement.
                if (skipWSC(theContext) != '.') {
                    final Value aGraph = parseValue(theContext);
                    // A literal in graph position, as in `<s> <p> <o> "g" .`, is rejected here
                    // with a parse error from the context.
                    if (!(aGraph instanceof Resource)) {
                        throw theContext.error("Illegal graph name: " + aGraph);
                    }
                    theContext.mContext = (Resource) aGraph;
                }
                theContext.reportStatement();
                // The graph is reset after each statement, so a following line without a fourth
                // term lands in the default graph instead of inheriting this line's graph.
                theContext.mContext = Values.DEFAULT_GRAPH;
            }
        });
    }

    private RDFParsers() {
        throw new AssertionError();
    }

    /**
     * Register the parser for its format.
     */
    public static void register(@Nonnull final RDFParser theParser) {
        PARSERS.put(theParser.format(), theParser);
    }

    /**
     * The parser of the format, if it can be parsed.
     */
    @Nonnull
    public static Optional<RDFParser> forFormat(@Nonnull final RDFFormat theFormat) {
        final RDFFormat aBase = RDFFormats.baseFormat(theFormat);
        final FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);
        RDFParser aParser = PARSERS.get(aBase);
        // A registered parser takes precedence, and Rio is consulted only when nothing is
        // registered and a Sesame mapping exists.
        if (aParser == null && SesameRio.toSesame(aBase) != null) {
            aParser = SesameRio.parser(aBase);
        }
        // With no parser this yields an empty Optional. An uncompressed format, whether its
        // compression is null or NONE, gets the parser as it is.
        if (aParser == null || aCompression == null || aCompression == FileFormat.Compression.NONE) {
            return Optional.ofNullable(aParser);
        }
        // The local variable aParser is reassigned above, so this final copy is what the anonymous
        // class captures.
        final RDFParser aBaseParser = aParser;
        return Optional.of(new RDFParser() {
            @Nonnull
            @Override
            public RDFFormat format() {
                // This reports the compressed format that was asked for, not its base format.
                return theFormat;
            }

            @Override
            public void parse(@Nonnull final InputStream theInput, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions)
                    throws IOException {
                final InputStream aInput = aCompression.decompress(theInput);
                // A ZipInputStream yields no data until it is moved to an entry, and a null entry
                // means the archive has no entries. Reads then stop at the end of that first
                // entry, so only the first entry is parsed.
                if (aInput instanceof ZipInputStream && ((ZipInputStream) aInput).getNextEntry() == null) {
                    throw new InvalidRDF("Empty zip file");
                }
                aBaseParser.parse(aInput, theHandler, theOptions);
            }
        });
    }

    private static RDFParser parserOrFail(final RDFFormat theFormat) {
        // Unlike forFormat, this turns an unparseable format into an IllegalArgumentException.
        return forFormat(theFormat).orElseThrow(() -> new IllegalArgumentException("No parser for " + theFormat));
    }

    /**
     * Parse the input, handing what is read to the handler.
     *
     * @throws InvalidRDF if the input is not valid in the format
     */
    public static void read(@Nonnull final InputStream theInput, @Nonnull final RDFFormat theFormat, @Nonnull final Options theOptions,
                            @Nonnull final RDFHandler theHandler) throws IOException {
        // The input stream is not closed here, so it stays owned by the caller.
        parserOrFail(theFormat).parse(theInput, theHandler, theOptions);
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final InputStream theInput, @Nonnull final RDFFormat theFormat, @Nonnull final Options theOptions)
            throws IOException {
        // Because the set is a LinkedHashSet, a statement read twice is kept once, at the position
        // where it first appeared.
        final CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();
        read(theInput, theFormat, theOptions, aHandler);
        return aHandler.get();
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final InputStream theInput, @Nonnull final RDFFormat theFormat) throws IOException {
        return read(theInput, theFormat, ParserOptions.defaults());
    }

    /**
     * Read RDF given as a string; a binary format is given as the Base64 encoding of its bytes.
     */
    @Nonnull
    public static Set<Statement> read(@Nonnull final String theContent, @Nonnull final RDFFormat theFormat, @Nonnull final Options theOptions) {
        // Trimming drops surrounding whitespace such as a trailing newline, which Base64's basic
        // decoder would reject.
        final byte[] aBytes = theFormat.isBinary() ? Base64.getDecoder().decode(theContent.trim()) : theContent.getBytes(theFormat.charset());
        try {
            return read(new ByteArrayInputStream(aBytes), theFormat, theOptions);
        }
        catch (IOException e) {
            // The bytes are already in memory, so an IOException can only come from the parse
            // itself. It is rethrown unchecked to keep this signature free of checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final String theContent, @Nonnull final RDFFormat theFormat) {
        return read(theContent, theFormat, ParserOptions.defaults());
    }

    /**
     * Read a file in the format its name gives.
     *
     * @throws IllegalArgumentException if the name gives no known format
     */
    @Nonnull
    public static Set<Statement> read(@Nonnull final Path theFile) throws IOException {
        // The format comes from RDFFormats.forFile. A name it does not recognise fails with an
        // exception before the file is opened.
        return read(theFile, RDFFormats.forFile(theFile).orElseThrow(() -> new IllegalArgumentException("Unknown RDF format of " + theFile)));
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final Path theFile, @Nonnull final RDFFormat theFormat) throws IOException {
        // The file's URI becomes the base IRI, so relative IRIs inside the file can be resolved
        // against the file's location.
        return read(theFile, theFormat, ParserOptions.defaults().set(ParserOptions.BASE_IRI, theFile.toUri().toString()));
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final Path theFile, @Nonnull final RDFFormat theFormat, @Nonnull final Options theOptions) throws IOException {
        // try-with-resources closes the file stream even when parsing throws.
        try (InputStream aInput = Files.newInputStream(theFile)) {
            return read(aInput, theFormat, theOptions);
        }
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final File theFile) throws IOException {
        return read(theFile.toPath());
    }

    @Nonnull
    public static Set<Statement> read(@Nonnull final File theFile, @Nonnull final RDFFormat theFormat) throws IOException {
        return read(theFile.toPath(), theFormat);
    }
}
