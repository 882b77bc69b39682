package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * An rdf StatementSource implementation which can only be read once, via a stream.  Since it has no backing file,
 * {@link #get()} always returns null.
 *
 */
final class OneTimeStreamStatementSource implements StatementSource, RDFFileSupplier {
	/**
	 * The desired context of the statements
	 */
	private final Resource mContext;
	/**
	 * The stream to read from
	 */
	private final InputStream mStream;
	/**
	 * The initial RDFFormat to try
	 */
	private final RDFFormat mFormat;
	/**
	 * The ParserConfiguration to use
	 */
	private final ParserConfig mParserConfig;

	/**
	 * Create a OneTimeStreamStatementSource
	 * @param theFormat The initial RDFFormat to try
	 * @param theStream The stream to read
	 * @param theParserConfig The parser config to use
	 * @param theContext The desired context
	 */
	public OneTimeStreamStatementSource(RDFFormat theFormat, InputStream theStream, ParserConfig theParserConfig, Resource theContext) {
		mContext = theContext;
		mStream = theStream;
		mFormat = theFormat;
		mParserConfig = theParserConfig;
	}

	@Override
	public StatementIteration<IOException> iteration() throws IOException {
		// Every call builds a parser over the same stream, so only the first iteration sees the
		// data. Later ones start wherever the stream was left.
		return new StreamStatementIteration(RDFStreams.forStream(mStream).format(
				mFormat).config(mParserConfig).context(
				mContext).build());
	}

	@Override
	public File get() throws IOException {
		return null;
	}

	@Override
	public RDFFormat getFormat() {
		return mFormat;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public void close() throws IOException {
		// Closes the caller's stream; no iteration built from it can read afterwards.
		mStream.close();
	}

	@Override
	public InputStream getInput() throws IOException {
		// This is the same stream that iteration parses, so reading from both consumes shared
		// bytes.
		return mStream;
	}
}
