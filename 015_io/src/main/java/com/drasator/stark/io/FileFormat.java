package com.drasator.stark.io;

import com.google.common.base.Charsets;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * An interface describing file formats that contain RDF data
 */
public interface FileFormat {

    /**
     * Enum for the different modes of file compression that are understood for RDF files.
     */
    public enum Compression {

        /**
         * NONE has an empty extension, so appending extension() to a file name leaves it
         * unchanged.
         */
        NONE(""),

        GZIP(".gz"),

        BZIP2(".bz2"),

        ZIP(".zip"),
        ;

        public final String mExt;

        private Compression(String theExt) {
            mExt = theExt;
        }

        public String extension() {
            return mExt;
        }

        /**
         * Only ZIP returns true. Every other mode wraps exactly one file whose base format must be
         * known separately.
         */
        public boolean supportsUnknownBaseFormat() {
            return this == ZIP;
        }

        public InputStream decompress(InputStream theStream) throws IOException {
            switch (this) {
                case NONE:
                    return theStream;
                case GZIP:
                    // Uses an 8 KiB (8 * 1024 = 8192 byte) input buffer for the inflater.
                    return new GZIPInputStream(theStream, 8 * 1024);
                case BZIP2:
                    // The true flag makes the stream keep reading across concatenated bzip2
                    // streams instead of stopping after the first one.
                    return new BZip2CompressorInputStream(theStream, true);
                case ZIP:
                    // The returned stream is not positioned on an entry. Reads return end of
                    // stream until the caller calls getNextEntry().
                    return new ZipInputStream(new BufferedInputStream(theStream));
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public OutputStream compress(OutputStream theStream) throws IOException {
            switch (this) {
                case NONE:
                    return theStream;
                case GZIP:
                    return new GZIPOutputStream(theStream, 8 * 1024);
                case BZIP2:
                    return new BZip2CompressorOutputStream(theStream);
                case ZIP:
                    // The caller must call putNextEntry() before writing, otherwise writes fail
                    // with a ZipException.
                    return new ZipOutputStream(new BufferedOutputStream(theStream));
                default:
                    throw new UnsupportedOperationException();
            }
        }

        /**
         * Return the compression mode from a string representation of the compression type.
         */
        public static Compression of(String theValue) {
            // "gz" and "bz2" match in any case, and "" maps to NONE. Any other non-null value is
            // upper-cased and matched against the constant names, so "zip" or "gzip" work but
            // ".gz" throws IllegalArgumentException. Null also throws IllegalArgumentException.
            if ("gz".equalsIgnoreCase(theValue)) {
                return GZIP;
            }
            if ("bz2".equalsIgnoreCase(theValue)) {
                return BZIP2;
            }
            if ("".equalsIgnoreCase(theValue)) {
                return NONE;
            }
            if (theValue != null) {
                return valueOf(theValue.toUpperCase(Locale.ROOT));
            }
            throw new IllegalArgumentException();
        }
    };

    /**
     * Returns the name of the file format
     *
     * @return the name of the format
     */
    @Nonnull
    String name();


    /**
     * Returns the character set to use for character-encoded files.
     *
     * @return the character set used by the file.
     *
     * @default UTF-8
     */
    @Nonnull
    default Charset charset() {
        // Formats that are not UTF-8 must override this.
        return Charsets.UTF_8;
    }

    /**
     * Returns the default extension used for this file format.
     */
    @Nonnull
    String defaultExtension();

    /**
     * Returns the default mime type used for this file format.
     */
    @Nonnull
    String defaultMimeType();

    /**
     * Returns a {@link Stream} of file extensions used for this file format.
     */
    @Nonnull
    Stream<String> extensions();

    /**
     * Returns a {@link Stream} of mime types used for this file format.
     */
    @Nonnull
    Stream<String> mimeTypes();
}
