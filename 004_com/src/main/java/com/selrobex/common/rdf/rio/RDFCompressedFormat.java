/*
 * Wraps a base RDF format with GZIP, BZIP2 or ZIP compression, so callers can tell compressed data
 * apart from its format. A compressed format comes from a file suffix or a compression name, or is
 * built directly from a base format and a Compression. Each Compression then opens the matching
 * decompressing or compressing stream. The wrapper copies the base format's MIME types, charset,
 * extensions and namespace and context support, so it answers the same lookups as its base. A ZIP
 * file whose inner format cannot be found gets a private placeholder base, and getBaseFormat
 * reports that base as null.
 */
package com.selrobex.common.rdf.rio;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.Rio;

/**
 * An RDF format wrapping a base format whose data is compressed.
 *
 */
public class RDFCompressedFormat extends RDFFormat {
	/**
	 * Null stands for uncompressed data; getCompression(RDFFormat) returns it for any format that
	 * is not an RDFCompressedFormat.
	 */
	public static final Compression NO_COMPRESSION = null;

	public enum Compression {
		GZIP (".gz"),
		BZIP2 (".bz2"),
		ZIP (".zip");

		public final String mExt;

		Compression(String theExt) {
			mExt = theExt;
		}

		public String getExtension() {
			return mExt;
		}

		/**
		 * Only ZIP may wrap the placeholder base when no inner format is known; for the other two,
		 * valueOf throws and forFileName returns null.
		 */
		public boolean supportsUnknownBaseFormat() {
			return this == ZIP;
		}

		public InputStream decompress(final InputStream theStream) throws IOException {
			switch (this) {
				case GZIP:
					return new GZIPInputStream(theStream, 8192);
				case BZIP2:
					// The true flag makes the stream keep reading across concatenated bzip2
					// streams instead of stopping after the first one.
					return new BZip2CompressorInputStream(theStream, true);
				case ZIP:
					return new ZipInputStream(new BufferedInputStream(theStream));
				default:
					throw new UnsupportedOperationException();
			}
		}

		public OutputStream compress(final OutputStream theStream) throws IOException {
			switch (this) {
				case GZIP:
					return new GZIPOutputStream(theStream, 8192);
				case BZIP2:
					return new BZip2CompressorOutputStream(theStream);
				case ZIP:
					return new ZipOutputStream(new BufferedOutputStream(theStream));
				default:
					throw new UnsupportedOperationException();
			}
		}

		/**
		 * The short suffix names are checked first; any other non-null name must match a
		 * constant's name in any case. For example, "zip" gives ZIP, while "xz" makes valueOf
		 * throw IllegalArgumentException, as null does here.
		 */
		public static Compression of(String theValue) {
			if ("gz".equalsIgnoreCase(theValue)) {
				return GZIP;
			}
			else if ("bz2".equalsIgnoreCase(theValue)) {
				return BZIP2;
			}
			else if (theValue != null) {
				return valueOf(theValue.toUpperCase(Locale.ROOT));
			}
			else {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * A format that is already compressed is returned unchanged, so a format is never wrapped
	 * twice.
	 */
	public static RDFFormat valueOf(RDFFormat theFormat, String theName) {
		if (theFormat instanceof RDFCompressedFormat) {
			return theFormat;
		}

		final Compression aCompression = Compression.of(theName);

		if (aCompression == NO_COMPRESSION) {
			return theFormat;
		}
		else {
			return valueOf(theFormat, aCompression);
		}
	}

	public static RDFFormat valueOf(RDFFormat theFormat, Compression theCompression) {
		if (theFormat != null) {
			return new RDFCompressedFormat(theFormat, theCompression);
		}
		else if (theCompression.supportsUnknownBaseFormat()) {
			return new RDFCompressedFormat(UNKNOWN_BASE_FORMAT, theCompression);
		}
		else {
			throw new IllegalArgumentException("No base format specified for compression " + theCompression);
		}
	}

	/**
	 * Placeholder base with an empty name and extension, used for ZIP data of unknown inner
	 * format; getBaseFormat compares it by identity.
	 */
	private static RDFFormat UNKNOWN_BASE_FORMAT = new RDFFormat("", ImmutableList.of(""), Charsets.UTF_8, ImmutableList.<String>of(), false, false);
	private final RDFFormat mBaseFormat;
	private final Compression mCompression;

	public RDFCompressedFormat(RDFFormat theBaseFormat, Compression theCompression) {
		// The name joins the enum constant and the base name; for example, GZIP over Turtle gives
		// "GZIP Turtle".
		super(theCompression + " " + theBaseFormat.getName(),
			  theBaseFormat.getMIMETypes(),
			  theBaseFormat.getCharset(),
			  theBaseFormat.getFileExtensions(),
			  theBaseFormat.supportsNamespaces(),
			  theBaseFormat.supportsContexts());

		mBaseFormat = theBaseFormat;
		mCompression = theCompression;
	}

	public RDFFormat getBaseFormat() {
		return mBaseFormat == UNKNOWN_BASE_FORMAT ? null : mBaseFormat;
	}

	public Compression getCompression() {
		return mCompression;
	}

	public static RDFFormat forFileName(File theFile, RDFFormat theBaseFormat) {
		return forFileName(theFile.getName(), theBaseFormat);
	}

	public static RDFFormat forFileName(String theFileName) {
		return forFileName(theFileName, null);
	}

	/**
	 * For "data.ttl.gz", the loop strips ".gz", Rio finds Turtle from "data.ttl", and a
	 * GZIP-wrapped Turtle is returned. "data.bz2" with no known inner format gives null, while
	 * "data.zip" gives ZIP over the placeholder.
	 */
	public static RDFFormat forFileName(String theFileName, RDFFormat theBaseFormat) {
		if (theFileName == null) {
			return theBaseFormat;
		}

		if (theBaseFormat instanceof RDFCompressedFormat) {
			return theBaseFormat;
		}

		for (Compression aCompression : Compression.values()) {
			final String aExt = aCompression.getExtension();

			if (theFileName.endsWith(aExt)) {
				theFileName = theFileName.substring(0, theFileName.length() - aExt.length());

				// An explicit base format takes precedence over a lookup from the stripped name.
				RDFFormat aBaseFormat = theBaseFormat != null ? theBaseFormat : Rio.getParserFormatForFileName(theFileName).orElse(null);

				if (aBaseFormat == null) {
					if (!aCompression.supportsUnknownBaseFormat()) {
						return null;
					}
					else {
						aBaseFormat = UNKNOWN_BASE_FORMAT;
					}
				}

				return new RDFCompressedFormat(aBaseFormat, aCompression);
			}
		}

		// With no compression suffix, this returns Rio's format for the whole name, or else the
		// given base, which may be null.
		return Rio.getParserFormatForFileName(theFileName).orElse(theBaseFormat);
	}

	public static RDFFormat getBaseFormat(RDFFormat theFormat) {
		return theFormat instanceof RDFCompressedFormat ? ((RDFCompressedFormat) theFormat).getBaseFormat() : theFormat;
	}

	public static Compression getCompression(RDFFormat theFormat) {
		return theFormat instanceof  RDFCompressedFormat ? ((RDFCompressedFormat) theFormat).getCompression() : NO_COMPRESSION;
	}
}
