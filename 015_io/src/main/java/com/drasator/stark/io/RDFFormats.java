/*
 * Keeps one registry list shared across threads, filled first by the format constants as the class
 * loads and then by register. Every lookup scans the list in registration order and returns the
 * first match, so earlier constants win over later ones that share a mime type or extension. Names
 * are unique, and registering a name that is taken returns the existing format. forName and
 * forFile recognize a trailing compression extension, look up the base format, and wrap it in a
 * CompressedRDFFormat.
 */
package com.drasator.stark.io;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * The known RDF formats, and lookups of formats by name, mime type and file name. More formats can be
 * {@link #register registered}.
 */
public final class RDFFormats {

    /**
     * Must be declared before the format constants: static fields initialize in textual order, and
     * each constant calls register, which reads this list. The copy-on-write list lets lookups
     * iterate without locking while register adds.
     */
    private static final List<RDFFormat> FORMATS = new CopyOnWriteArrayList<>();

    /**
     * Registered before PRETTY_TURTLE, which shares "ttl" and "text/turtle", so lookups by that
     * extension or mime type return TURTLE.
     */
    public static final RDFFormat TURTLE = register("TURTLE", Values.iri("http://www.w3.org/ns/formats/Turtle"),
                                                    ImmutableList.of("text/turtle", "application/x-turtle"), ImmutableList.of("ttl"));

    /**
     * Turtle, written with statements grouped by subject and predicate.
     */
    public static final RDFFormat PRETTY_TURTLE = register("PRETTY_TURTLE", Values.iri("http://www.w3.org/ns/formats/Turtle"),
                                                           ImmutableList.of("text/turtle"), ImmutableList.of("ttl"));

    /**
     * Text format that carries named graphs: the contexts flag is true and the binary flag false.
     */
    public static final RDFFormat TRIG = register("TRIG", Values.iri("http://www.w3.org/ns/formats/TriG"), true, false,
                                                  ImmutableList.of("application/trig", "application/x-trig"), ImmutableList.of("trig"));

    /**
     * "text/plain" is mapped here, so forMime("text/plain") gives N-Triples.
     */
    public static final RDFFormat NTRIPLES = register("NTRIPLES", Values.iri("http://www.w3.org/ns/formats/N-Triples"),
                                                      ImmutableList.of("application/n-triples", "text/plain"), ImmutableList.of("nt"));

    /**
     * Carries named graphs, unlike NTRIPLES, which shares the writer but has no contexts flag.
     */
    public static final RDFFormat NQUADS = register("NQUADS", Values.iri("http://www.w3.org/ns/formats/N-Quads"), true, false,
                                                    ImmutableList.of("application/n-quads", "text/x-nquads", "text/nquads"), ImmutableList.of("nq"));

    /**
     * RDF/XML is registered before TRIX, which also lists "xml", so a file named "data.xml"
     * resolves to RDF/XML. TRIX is reached only by its name or the "trix" extension.
     */
    public static final RDFFormat RDFXML = register("RDF/XML", Values.iri("http://www.w3.org/ns/formats/RDF_XML"),
                                                    ImmutableList.of("application/rdf+xml", "application/xml", "text/xml"),
                                                    ImmutableList.of("rdf", "rdfs", "owl", "xml"));

    /**
     * Registered through the text overload: no named graphs, not binary.
     */
    public static final RDFFormat N3 = register("N3", Values.iri("http://www.w3.org/ns/formats/N3"),
                                                ImmutableList.of("text/n3", "text/rdf+n3"), ImmutableList.of("n3"));

    /**
     * Carries named graphs and is text.
     */
    public static final RDFFormat JSONLD = register("JSONLD", Values.iri("http://www.w3.org/ns/formats/JSON-LD"), true, false,
                                                    ImmutableList.of("application/ld+json"), ImmutableList.of("jsonld"));

    /**
     * Its IRI differs in form from the others, but lookups never use IRIs, so this has no effect
     * on resolution.
     */
    public static final RDFFormat TRIX = register("TRIX", Values.iri("http://www.w3.org/2004/03/trix/"), true, false,
                                                  ImmutableList.of("application/trix"), ImmutableList.of("xml", "trix"));

    /**
     * Text format without named graphs.
     */
    public static final RDFFormat RDFJSON = register("RDFJSON", Values.iri("http://www.w3.org/ns/formats/RDF_JSON"),
                                                     ImmutableList.of("application/rdf+json"), ImmutableList.of("rj"));

    /**
     * The binary RDF format (with named graphs).
     */
    public static final RDFFormat BINARY = register("BINARY", Values.iri("http://www.w3.org/ns/formats/Binary_RDF"), true, true,
                                                    ImmutableList.of("application/x-binary-rdf"), ImmutableList.of("brf"));

    /**
     * The base format of a compressed file, such as a zip file, whose entries may have any format.
     */
    public static final RDFFormat UNKNOWN_BASE_FORMAT = new BasicRDFFormat("UNKNOWN", Values.iri("tag:drasator:api:format:unknown"),
                                                                           true, true, ImmutableList.of("application/octet-stream"),
                                                                           ImmutableList.of(""));

    /**
     * Holds only static members and throws if instantiated, even through reflection.
     */
    private RDFFormats() {
        throw new AssertionError();
    }

    /**
     * All registered formats.
     */
    @Nonnull
    public static Stream<RDFFormat> all() {
        // Formats come out in registration order, the same order the lookups scan.
        return FORMATS.stream();
    }

    /**
     * Register a text format (without named graphs), or return the format already registered under the name.
     */
    @Nonnull
    public static RDFFormat register(@Nonnull final String theName, @Nonnull final IRI theIRI, @Nonnull final List<String> theMimeTypes,
                                     @Nonnull final List<String> theExtensions) {
        // Text formats registered this way never carry named graphs.
        return register(theName, theIRI, false, false, theMimeTypes, theExtensions);
    }

    /**
     * Register a binary format, or return the format already registered under the name.
     */
    @Nonnull
    public static RDFFormat registerBinary(@Nonnull final String theName, @Nonnull final IRI theIRI, @Nonnull final List<String> theMimeTypes,
                                           @Nonnull final List<String> theExtensions) {
        // Goes through the binary path, so the result is a BinaryFormat; it never carries named
        // graphs either.
        return register(theName, theIRI, false, true, theMimeTypes, theExtensions);
    }

    /**
     * Synchronized so two threads registering the same name cannot both add it. Names match
     * exactly, with case, and a taken name returns the existing format, ignoring the new IRI, mime
     * types and extensions.
     */
    private static synchronized RDFFormat register(final String theName, final IRI theIRI, final boolean theContexts, final boolean theBinary,
                                                   final List<String> theMimeTypes, final List<String> theExtensions) {
        for (RDFFormat aFormat : FORMATS) {
            if (aFormat.name().equals(theName)) {
                return aFormat;
            }
        }
        // Binary formats get the subclass that also implements the BinaryRDFFormat interface, so
        // code can test for binary by type.
        final RDFFormat aFormat = theBinary
                                  ? new BinaryFormat(theName, theIRI, theContexts, theMimeTypes, theExtensions)
                                  : new BasicRDFFormat(theName, theIRI, theContexts, false, theMimeTypes, theExtensions);
        FORMATS.add(aFormat);
        return aFormat;
    }

    /**
     * The format with the name (ignoring case), or with the name as a file extension (e.g. "ttl"), or a compressed
     * format named like "turtle.gz".
     */
    @Nonnull
    public static Optional<RDFFormat> forName(final String theName) {
        if (theName == null) {
            return Optional.empty();
        }
        // The trimmed name is tried against format names ignoring case, then against extensions,
        // then as a compressed name; the first stage that matches wins.
        final String aName = theName.trim();
        for (RDFFormat aFormat : FORMATS) {
            if (aFormat.name().equalsIgnoreCase(aName)) {
                return Optional.of(aFormat);
            }
        }
        for (RDFFormat aFormat : FORMATS) {
            // Reached only when no name matched: "TTL" matches no name but does match TURTLE's
            // "ttl".
            if (aFormat.extensions().anyMatch(aName::equalsIgnoreCase)) {
                return Optional.of(aFormat);
            }
        }
        // Only the first compression, in enum order, whose extension ends the name is tried. Its
        // extension is cut off and the rest resolved by recursion, so "turtle" plus that extension
        // gives compressed TURTLE. If the rest matches nothing, the result is empty and no other
        // compression is tried.
        for (FileFormat.Compression aCompression : FileFormat.Compression.values()) {
            if (aCompression != FileFormat.Compression.NONE && aName.toLowerCase(Locale.ROOT).endsWith(aCompression.extension())) {
                return forName(aName.substring(0, aName.length() - aCompression.extension().length()))
                               .map(aBase -> compressedFormat(aBase, aCompression));
            }
        }
        return Optional.empty();
    }

    /**
     * The format with the mime type; parameters such as ";charset=UTF-8" are ignored.
     */
    @Nonnull
    public static Optional<RDFFormat> forMime(final String theMimeType) {
        if (theMimeType == null) {
            return Optional.empty();
        }
        // Parameters are cut at the first ';' and the rest trimmed: "text/turtle; charset=UTF-8"
        // becomes "text/turtle", which is TURTLE as the first registered match.
        final int aIdx = theMimeType.indexOf(';');
        final String aMime = (aIdx < 0 ? theMimeType : theMimeType.substring(0, aIdx)).trim();
        for (RDFFormat aFormat : FORMATS) {
            if (aFormat.mimeTypes().anyMatch(aMime::equalsIgnoreCase)) {
                return Optional.of(aFormat);
            }
        }
        return Optional.empty();
    }

    /**
     * The format of a file, by its extension; compressed files (".ttl.gz") give a {@link CompressedRDFFormat}, and a
     * ".zip" file whose name says no base format gives one of {@link #UNKNOWN_BASE_FORMAT}.
     */
    @Nonnull
    public static Optional<RDFFormat> forFile(final String theFileName) {
        if (theFileName == null) {
            return Optional.empty();
        }
        // Lower-cased only for the suffix test; the base name is cut from the original string, and
        // extension matching ignores case anyway.
        final String aName = theFileName.toLowerCase(Locale.ROOT);
        for (FileFormat.Compression aCompression : FileFormat.Compression.values()) {
            if (aCompression != FileFormat.Compression.NONE && aName.endsWith(aCompression.extension())) {
                // If the compression's extension is ".gz", "data.ttl.gz" becomes "data.ttl", whose
                // extension resolves to TURTLE; the result is then TURTLE wrapped in that
                // compression.
                final String aBaseName = theFileName.substring(0, theFileName.length() - aCompression.extension().length());
                final Optional<RDFFormat> aBase = forExtension(aBaseName);
                if (aBase.isPresent()) {
                    return Optional.of(compressedFormat(aBase.get(), aCompression));
                }
                // "archive.zip" leaves "archive", which has no dot and so no extension. A
                // compression that supports an unknown base then wraps UNKNOWN_BASE_FORMAT; any
                // other gives empty, and no other compression is tried.
                return aCompression.supportsUnknownBaseFormat()
                       ? Optional.of(compressedFormat(UNKNOWN_BASE_FORMAT, aCompression))
                       : Optional.empty();
            }
        }
        // No compression suffix matched, so only the plain extension decides.
        return forExtension(theFileName);
    }

    @Nonnull
    public static Optional<RDFFormat> forFile(final Path theFile) {
        // getFileName is null for a root path such as "/", which gives empty rather than an
        // exception.
        return theFile == null || theFile.getFileName() == null ? Optional.empty() : forFile(theFile.getFileName().toString());
    }

    @Nonnull
    public static Optional<RDFFormat> forFile(final File theFile) {
        // Only the last name element is used, so directories in the path never affect the format.
        return theFile == null ? Optional.empty() : forFile(theFile.getName());
    }

    /**
     * The format of the file, or the given default.
     */
    public static RDFFormat forFile(final String theFileName, final RDFFormat theDefault) {
        // Falls back to the default both when the name is null and when no format matches.
        return forFile(theFileName).orElse(theDefault);
    }

    public static RDFFormat forFile(final File theFile, final RDFFormat theDefault) {
        return forFile(theFile).orElse(theDefault);
    }

    public static RDFFormat forFile(final Path theFile, final RDFFormat theDefault) {
        return forFile(theFile).orElse(theDefault);
    }

    private static Optional<RDFFormat> forExtension(final String theFileName) {
        // Only the text after the last dot counts, so "a.b.ttl" gives "ttl" and a name without a
        // dot gives empty. UNKNOWN_BASE_FORMAT is never registered, so its "" extension cannot
        // match a name ending in ".".
        final int aIdx = theFileName.lastIndexOf('.');
        if (aIdx < 0) {
            return Optional.empty();
        }
        final String aExt = theFileName.substring(aIdx + 1);
        for (RDFFormat aFormat : FORMATS) {
            if (aFormat.extensions().anyMatch(aExt::equalsIgnoreCase)) {
                return Optional.of(aFormat);
            }
        }
        return Optional.empty();
    }

    /**
     * The compression of a compressed format, or null for an uncompressed one.
     */
    public static FileFormat.Compression compressionOf(final RDFFormat theFormat) {
        // Null means the format is not wrapped, not that the format is unknown.
        return theFormat instanceof CompressedRDFFormat ? ((CompressedRDFFormat) theFormat).compression() : null;
    }

    /**
     * The format inside a compressed format; an uncompressed format is its own base format.
     */
    public static RDFFormat baseFormat(final RDFFormat theFormat) {
        // Unwraps one level only.
        return theFormat instanceof CompressedRDFFormat ? ((CompressedRDFFormat) theFormat).baseFormat() : theFormat;
    }

    /**
     * The format compressed with the compression; {@link FileFormat.Compression#NONE} gives the format.
     */
    @Nonnull
    public static RDFFormat compressedFormat(@Nonnull final RDFFormat theFormat, @Nonnull final FileFormat.Compression theCompression) {
        // NONE unwraps, so compressing ttl.gz with NONE gives TURTLE.
        if (theCompression == FileFormat.Compression.NONE) {
            return baseFormat(theFormat);
        }
        // The base is unwrapped first, so recompressing an already compressed format replaces its
        // compression instead of nesting two layers.
        return new CompressedRDFFormat(baseFormat(theFormat), theCompression);
    }

    /**
     * The format compressed with the compression named (e.g. "gzip", "gz", "bz2", "zip", or "" for none).
     */
    @Nonnull
    public static RDFFormat compressedForName(@Nonnull final RDFFormat theFormat, @Nonnull final String theCompression) {
        return compressedFormat(theFormat, FileFormat.Compression.of(theCompression));
    }

    /**
     * Whether the format (or the base format of a compressed one) carries named graphs.
     */
    public static boolean supportsContexts(final RDFFormat theFormat) {
        // A null format gives false instead of an exception.
        return theFormat != null && baseFormat(theFormat).supportsContexts();
    }

    /**
     * The format with the name.
     *
     * @throws IllegalArgumentException if no format has the name
     */
    @Nonnull
    public static RDFFormat of(final String theName) {
        // Accepts whatever forName accepts, so of("ttl") returns TURTLE and of("turtle.gz") a
        // compressed format.
        return forName(theName).orElseThrow(() -> new IllegalArgumentException("Unknown RDF format: " + theName));
    }

    /**
     * Passes binary true to the base class and also implements the BinaryRDFFormat interface, so
     * both the flag and the type report binary.
     */
    private static final class BinaryFormat extends BasicRDFFormat implements RDFFormat.BinaryRDFFormat {

        BinaryFormat(final String theName, final IRI theIRI, final boolean theContexts, final List<String> theMimeTypes,
                     final List<String> theExtensions) {
            super(theName, theIRI, theContexts, true, theMimeTypes, theExtensions);
        }

        @Override
        public boolean isBinary() {
            return true;
        }
    }

    /**
     * Does not override equals or hashCode, so registered formats compare by identity, as
     * RDFFormat requires. The mime type and extension lists are copied into immutable lists, so
     * later changes to the caller's lists have no effect, and Guava's copyOf rejects null
     * elements.
     */
    private static class BasicRDFFormat implements RDFFormat {

        private final String mName;

        private final IRI mIRI;

        private final boolean mContexts;

        private final boolean mBinary;

        private final List<String> mMimeTypes;

        private final List<String> mExtensions;

        BasicRDFFormat(final String theName, final IRI theIRI, final boolean theContexts, final boolean theBinary,
                       final List<String> theMimeTypes, final List<String> theExtensions) {
            // The name must not be null, since register and forName call name().equals on it; the
            // IRI is not checked.
            mName = Objects.requireNonNull(theName);
            mIRI = theIRI;
            mContexts = theContexts;
            mBinary = theBinary;
            mMimeTypes = ImmutableList.copyOf(theMimeTypes);
            mExtensions = ImmutableList.copyOf(theExtensions);
        }

        @Nonnull
        @Override
        public IRI iri() {
            return mIRI;
        }

        @Override
        public boolean supportsContexts() {
            return mContexts;
        }

        @Override
        public boolean isBinary() {
            return mBinary;
        }

        @Nonnull
        @Override
        public String name() {
            return mName;
        }

        @Nonnull
        @Override
        public String defaultExtension() {
            // The first listed extension is the default, and an empty list gives "".
            return mExtensions.isEmpty() ? "" : mExtensions.get(0);
        }

        @Nonnull
        @Override
        public String defaultMimeType() {
            // The first listed mime type is the default, and an empty list falls back to
            // "application/octet-stream".
            return mMimeTypes.isEmpty() ? "application/octet-stream" : mMimeTypes.get(0);
        }

        @Nonnull
        @Override
        public Stream<String> extensions() {
            return mExtensions.stream();
        }

        @Nonnull
        @Override
        public Stream<String> mimeTypes() {
            return mMimeTypes.stream();
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
