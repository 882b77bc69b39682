/*
 * Refers to an RDF file by absolute path, format, context and parser options, and reopens the file
 * on every request. statements() and streams() build parsing streams from the path. openStream
 * returns the raw bytes, decompressed when the format names a compression. close does nothing
 * because no stream is held.
 */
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
 * Holder for an RDF statement stream, usually on the file system.
 */
public final class RDFFileReference extends RDFFileSupplier implements StatementSource {

	private final Path mFile;
	private final RDFFormat mFormat;
	private final Resource mContext;
	private final Options mParserConfig;

	RDFFileReference(final Path theFile, final RDFFormat theFormat, final Resource theContext, Options theParserConfig) {
		Preconditions.checkNotNull(theFile);
		Preconditions.checkNotNull(theParserConfig);

		// Resolved against the working directory at construction, so later reads use this fixed
		// absolute path.
		mFile = theFile.toAbsolutePath();
		mFormat = theFormat;
		mContext = theContext;
		mParserConfig = theParserConfig;
	}

	@Override
	public Path get() {
		return mFile;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	public RDFFormat format() {
		return mFormat;
	}

	@Override
	public StatementIterator statements() {
		return StatementIterators.create(streams());
	}

	@Override
	public List<RDFStream> streams() {
		return RDFStreams.forFile(mFile).format(mFormat).config(mParserConfig).context(mContext).build();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {

	}

	public InputStream openStream() throws IOException {
		InputStream aStream = Files.newInputStream(mFile);
		FileFormat.Compression aComp = RDFFormats.compressionOf(mFormat);
		// A null compression means the file bytes are returned as they are.
		if (aComp != null) {
			try {
				aStream = aComp.decompress(aStream);
			}
			catch (Throwable aError) {
				aStream.close();
				throw aError;
			}
		}

		return aStream;
	}
}
