package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Preconditions;
import com.drasator.stark.Resource;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * <p>A reference to an RDF File which exists in the local file system at the time of creation.</p>
 *
 *
 */
public final class RDFFileReference extends RDFFileSupplier implements StatementSource {
	/**
	 * The location of the file
	 */
	private final Path mFile;

	/**
	 * The format of the file
	 */
	private final RDFFormat mFormat;

	/**
	 * The context for the file
	 */
	private final Resource mContext;

	/**
	 * Parser options
	 */
	private final Options mParserConfig;

	/**
	 * Creates a new {@link RDFFileReference}.
	 *
	 * @param theFile         the RDF file
	 * @param theFormat       the format for the file
	 * @param theContext      the context for the RDF file
	 * @param theParserConfig the parser configuration
	 */
	RDFFileReference(final Path theFile, final RDFFormat theFormat, final Resource theContext, final Options theParserConfig) {
		// The file and the parser options are required. Format and context are not checked and may
		// be null.
		Preconditions.checkNotNull(theFile);
		Preconditions.checkNotNull(theParserConfig);

		// Resolved once here, so get(), openStream() and the streams all name the same absolute
		// path.
		mFile = theFile.toAbsolutePath();
		mFormat = theFormat;
		mContext = theContext;
		mParserConfig = theParserConfig;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public Path get() {
		return mFile;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return mContext;
	}

	public RDFFormat format() {
		return mFormat;
	}

	@Override
	public StatementIterator statements() {
		// Every call parses the file again through a fresh set of streams. Each returned iterator
		// must be closed by its caller.
		return StatementIterators.create(streams());
	}

	@Override
	public List<RDFStream> streams() {
		// The context given at creation is applied to every statement parsed from the file.
		return RDFStreams.forFile(mFile).format(mFormat).config(mParserConfig).context(mContext).build();
	}

	/**
	 * @{inheritDoc}
	 *
	 * This implementation does nothing.
	 *
	 */
	@Override
	public void close() throws IOException {
		// do nothing
	}

	/**
	 * Opens the file, decompressing it if its format is compressed.
	 */
	public InputStream openStream() throws IOException {
		// The raw file is opened first, then wrapped in a decompressor only when the format names
		// a compression. A null compression means the bytes are returned as they are.
		InputStream aStream = Files.newInputStream(mFile);

		final FileFormat.Compression aCompression = RDFFormats.compressionOf(mFormat);
		if (aCompression != null) {
			try {
				aStream = aCompression.decompress(aStream);
			}
			catch (Throwable aError) {
				aStream.close();
				throw aError;
			}
		}

		return aStream;
	}

	@Override
	public long estimatedCount() {
		try {
			// The estimate comes from the file size on disk and the format. It is -1 when the size
			// cannot be read, for example if the file was removed after this reference was made.
			return RDFStreams.estimatedCount(Files.size(mFile), mFormat);
		} catch (IOException ignored) {
			return -1;
		}
	}
}
