/*
 * Presents a single input stream in a given RDF format as a statement source. statements() and
 * streams() both parse that same stream, so its data can be read only once. With no backing file,
 * get() returns null, and close closes the stream itself.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

final class OneTimeStreamStatementSource extends RDFFileSupplier implements StatementSource {

	private final Resource mContext;
	private final InputStream mStream;
	private final RDFFormat mFormat;
	private final Options mParserConfig;

	public OneTimeStreamStatementSource(final RDFFormat theFormat, final InputStream theStream, Options theParserConfig, final Resource theContext) {
		mContext = theContext;
		mStream = theStream;
		mFormat = theFormat;
		mParserConfig = theParserConfig;
	}

	@Override
	public StatementIterator statements() {
		return new StreamStatementIterator(streams());
	}

	@Override
	public Path get() throws IOException {
		return null;
	}

	public RDFFormat format() {
		return mFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return mContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {
		mStream.close();
	}

	/**
	 * Returns the held stream itself rather than opening a new one, so reading from it consumes
	 * what statements() or streams() would otherwise parse.
	 */
	public InputStream openStream() {
		return mStream;
	}

	@Override
	public List<RDFStream> streams() {
		return RDFStreams.forStream(mStream).format(mFormat).config(mParserConfig).context(mContext).build();
	}
}
