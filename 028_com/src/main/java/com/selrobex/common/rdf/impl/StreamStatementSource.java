package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Throwables;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A {@link StatementSource} implementation backed by a file that becomes available through a {@link Future}.
 * </p>
 *
 *
 */
public final class StreamStatementSource extends RDFFileSupplier implements StatementSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementSource.class);

	/**
	 * The file holding the statements
	 */
	private final Future<Path> mFile;

	/**
	 * The context for the statements
	 */
	private final Resource mContext;

	/**
	 * The format of the file
	 */
	private final RDFFormat mFormat;

	/**
	 * Whether or not the file should be deleted when the supplier is closed
	 */
	private final boolean mDeleteFileOnClose;

	/**
	 * The configuration for the parser.
	 */
	private final Options mParserConfig;

	/**
	 * Create a new {@link StreamStatementSource} from the {@code theFile} using the {@code theContext} and {@code theFormat}.
	 *
	 * @param theFormat          the format of the file
	 * @param theParserConfig    the parser options
	 * @param theFile            the file holding the statements
	 * @param theContext         the context for the statements
	 * @param theDeleteFileOnClose Whether or not to delete the file on close
	 * @throws IOException
	 */
	public StreamStatementSource(final RDFFormat theFormat,
								 final Options theParserConfig,
								 final Future<Path> theFile,
								 final Resource theContext,
								 final boolean theDeleteFileOnClose) throws IOException {
		// Nothing here waits on the future. The file is only awaited when statements, streams, the
		// path or the size are first requested.
		mContext = theContext;
		mFile = theFile;
		mFormat = theFormat;
		mDeleteFileOnClose = theDeleteFileOnClose;
		mParserConfig =  theParserConfig;
	}

	public InputStream openStream() throws IOException {
		// Blocks until the file is available. The bytes are returned as read, with no
		// decompression.
		return Files.newInputStream(get());
	}

	public RDFFormat format() {
		return mFormat;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return mContext;
	}

	/**
	 * @{inheritDoc}
	 */
	@Override
	public StatementIterator statements() {
		try {
			// Blocks on the future. The iterator parses the file with this source's format,
			// options and context.
			return new StreamStatementIterator(RDFStreams.forFile(mFile.get())
					.format(mFormat)
					.config(mParserConfig)
					.context(mContext)
					.build());
		} catch (InterruptedException e) {
			throw new UncheckedIOException(new IOException(e));
		} catch (ExecutionException e) {
			// A runtime cause is rethrown as is. An IOException cause is unwrapped, and any other
			// cause is wrapped, before throwing unchecked.
			Throwables.propagateIfInstanceOf(e.getCause(), RuntimeException.class);
			throw new UncheckedIOException(e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause()));
		}
	}

	@Override
	public List<RDFStream> streams() {
		try {
			return RDFStreams.forFile(mFile.get())
					.format(mFormat)
					.config(mParserConfig)
					.context(mContext)
					.build();
		} catch (InterruptedException e) {
			throw new UncheckedIOException(new IOException(e));
		} catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), RuntimeException.class);
			throw new UncheckedIOException(e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause()));
		}
	}

	@Override
	public void close() {
		// cancel(false) stops a producer that has not started but lets a running one finish
		// without being interrupted. When the file is to be deleted the producer is awaited instead,
		// so that the file it produces can be removed.
		if (!mDeleteFileOnClose && !mFile.isDone()) {
			mFile.cancel(false);
		}
		try {
			// Deletion is attempted only once a path has been obtained. An IOException while
			// obtaining it is ignored, so close() does not report it.
			final Path aFile = get();

			if (mDeleteFileOnClose) {
				// Delete the temp file.
				try {
					// deleteIfExists means a file that is already gone is not an error. A failed
					// delete is logged and does not stop the close.
					Files.deleteIfExists(aFile);
				} catch (IOException e) {
					LOGGER.error("Unable to delete temporary file {}", aFile, e);
				}
			}
		} catch (IOException | CancellationException ignored) {

		}
	}

	@Override
	public Path get() throws IOException {
		try {
			// Blocks until the file is produced. An IOException cause is rethrown unchanged; an
			// interrupt or any other cause becomes a new IOException.
			return mFile.get();
		} catch (InterruptedException e) {
			throw new IOException(e);
		} catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), IOException.class);
			throw new IOException(e.getCause());
		}
	}

	@Override
	public long estimatedCount() {
		try {
			// Needs the file, so this blocks on the future. Any failure is thrown unchecked,
			// unlike RDFFileReference, which returns -1.
			return RDFStreams.estimatedCount(Files.size(get()), mFormat);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
