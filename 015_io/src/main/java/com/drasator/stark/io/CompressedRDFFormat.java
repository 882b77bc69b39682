/*
 * Wraps a base RDF format with a compression: the IRI, named-graph support, charset, default
 * extension and mime types all come from the base format. The wrapper itself always reports
 * binary, and it adds the compression's extension to the name and to each extension. Equality
 * depends only on the base format and the compression constant, so two wrappers built separately
 * from the same pair are equal and hash alike.
 */
package com.drasator.stark.io;

import com.drasator.stark.IRI;

import java.nio.charset.Charset;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * An RDF format compressed with a {@link FileFormat.Compression}, e.g. Turtle in a gzip file (".ttl.gz"). The base
 * format is {@link RDFFormats#UNKNOWN_BASE_FORMAT} for a zip file of files of any formats.
 */
public final class CompressedRDFFormat implements RDFFormat {

    private final RDFFormat mBaseFormat;

    private final Compression mCompression;

    public CompressedRDFFormat(@Nonnull final RDFFormat theBaseFormat, @Nonnull final Compression theCompression) {
        mBaseFormat = Objects.requireNonNull(theBaseFormat);
        mCompression = Objects.requireNonNull(theCompression);
    }

    @Nonnull
    public RDFFormat baseFormat() {
        return mBaseFormat;
    }

    @Nonnull
    public Compression compression() {
        return mCompression;
    }

    @Nonnull
    @Override
    public IRI iri() {
        return mBaseFormat.iri();
    }

    @Override
    public boolean supportsContexts() {
        return mBaseFormat.supportsContexts();
    }

    @Override
    public boolean isBinary() {
        // The bytes on disk are compressed data whatever the base format is, so even a text base
        // such as Turtle reports binary here.
        return true;
    }

    @Nonnull
    @Override
    public String name() {
        // The base name with the compression's extension appended; if that extension is ".gz",
        // TURTLE becomes "TURTLE.gz".
        return mBaseFormat.name() + mCompression.extension();
    }

    @Nonnull
    @Override
    public Charset charset() {
        return mBaseFormat.charset();
    }

    /**
     * The base format's extension ("ttl" for ".ttl.gz"): callers that name a file add {@link #compression()}'s
     * extension themselves.
     */
    @Nonnull
    @Override
    public String defaultExtension() {
        return mBaseFormat.defaultExtension();
    }

    @Nonnull
    @Override
    public String defaultMimeType() {
        return mBaseFormat.defaultMimeType();
    }

    @Nonnull
    @Override
    public Stream<String> extensions() {
        // Every base extension gets the compression's extension, so with ".gz" the extension "ttl"
        // becomes "ttl.gz".
        return mBaseFormat.extensions().map(aExt -> aExt + mCompression.extension());
    }

    @Nonnull
    @Override
    public Stream<String> mimeTypes() {
        return mBaseFormat.mimeTypes();
    }

    @Override
    public boolean equals(final Object theObj) {
        if (!(theObj instanceof CompressedRDFFormat)) {
            return false;
        }
        final CompressedRDFFormat aOther = (CompressedRDFFormat) theObj;
        // Compression is an enum, so identity comparison is enough; the base formats are compared
        // with equals, which for plain registered formats is identity.
        return mBaseFormat.equals(aOther.mBaseFormat) && mCompression == aOther.mCompression;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal wrappers land in the same hash
        // bucket.
        return Objects.hash(mBaseFormat, mCompression);
    }

    @Override
    public String toString() {
        return name();
    }
}
